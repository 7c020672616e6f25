/*
 * Declares the GENBAND contact module and the types built on it. These are a presence matcher that
 * takes a Context and a module that may be null, a friends data provider that also takes the buddy
 * events, and a directory data provider.
 */
package com.lanvino.common.controller.contacts.genband

import android.content.Context
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class GenbandContactModule

class FriendPresenceMatcher(private val context: Context, private val module: GenbandContactModule?) : IPresenceMatcher

class GenbandFriendsDataProvider(
    private val module: GenbandContactModule,
    private val buddies: IBuddyCtrlEvents
) : IContactActionDataProvider<IPersonListItem>

class GenbandDirectoryDataProvider(private val module: GenbandContactModule) : IContactActionDataProvider<IPersonListItem>
