package com.calravel.pma.feature.player.data

import com.calravel.pma.feature.player.interactor.LivePlayerFactoryTypeGateway
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
internal abstract class PlayerModule {
    @Binds
    abstract fun livePlayerFactoryTypeGateway(storage: LivePlayerFactoryTypeStorage): LivePlayerFactoryTypeGateway
}
