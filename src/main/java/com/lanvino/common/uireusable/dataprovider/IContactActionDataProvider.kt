package com.lanvino.common.uireusable.dataprovider

import android.content.Context
import android.net.Uri
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.IObservable
import io.reactivex.Observable

/** What a contact tab lists. */
interface IContactActionDataProvider<T>

/** The Contacts tab's data provider. */
class ContactDataProviderV2(
    private val context: Context,
    private val contactChanges: Observable<Uri>,
    private val contactsApi: ContactsApi,
    private val buddyObservable: IObservable<IBuddyCtrlObserver>
) : IContactActionDataProvider<IPersonListItem>
