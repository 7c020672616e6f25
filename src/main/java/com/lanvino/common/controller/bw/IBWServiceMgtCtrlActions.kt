package com.lanvino.common.controller.bw

import com.lanvino.common.modules.BriaGraph

interface IBWServiceMgtCtrlActions {
    fun reloadAllBroadWorksData()
}

/** Reloads the BroadWorks data this app keeps: the enterprise directory. */
class BWServiceMgtCtrl : IBWServiceMgtCtrlActions {
    override fun reloadAllBroadWorksData() {
        BriaGraph.getBroadWorksModule().reloadContactData()
    }
}
