/*
 * Declares FavoritesApi and a contact-action data provider that takes it together with the buddy
 * controller's observable for buddy observers.
 */
package com.lanvino.common.controller.contacts.local.favorites

import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.IObservable

class FavoritesApi

class FavoriteDataProvider(
    private val favoritesApi: FavoritesApi,
    private val buddyObservable: IObservable<IBuddyCtrlObserver>
) : IContactActionDataProvider<IPersonListItem>
