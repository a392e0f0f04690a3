/*
 * Hilt binding in the app-wide component: each injected Player is fetched from App.ctx().player(),
 * with no Hilt scope.
 */
package com.calravel.di

import com.calravel.App
import com.calravel.pma.feature.player.Player
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
internal object AppModule {
    @Provides
    fun player(): Player = App.ctx().player()
}
