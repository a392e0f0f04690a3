package com.calravel.pma.feature.main.view.live

import com.calravel.rbm.data.Station

/** What every holder of one live screen shares. */
class HolderContext(val station: Station)
