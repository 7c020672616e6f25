/*
 * Declares the observer for BroadWorks contact list updates and a contact-action data provider of
 * person list items built on a BroadworksModule.
 */
package com.lanvino.common.controller.broadworks

import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

interface IBroadworksObserver {
    fun onBWContactListUpdated()
}

/** The BroadWorks directory tab's data provider. */
class BroadworksDataProvider(private val module: BroadworksModule) : IContactActionDataProvider<IPersonListItem>
