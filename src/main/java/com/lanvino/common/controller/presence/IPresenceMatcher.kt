/*
 * Declares the presence-matcher contract and three implementations, each built from a context and
 * a source of buddy events; none of them adds members.
 */
package com.lanvino.common.controller.presence

import android.content.Context
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents

/** Matches a tab's people to presence. */
interface IPresenceMatcher

class BuddyPresenceMatcher(private val context: Context, private val buddies: IBuddyCtrlEvents) : IPresenceMatcher

class ContactPresenceMatcher(private val context: Context, private val buddies: IBuddyCtrlEvents) : IPresenceMatcher

class FavoritePresenceMatcher(private val context: Context, private val buddies: IBuddyCtrlEvents) : IPresenceMatcher
