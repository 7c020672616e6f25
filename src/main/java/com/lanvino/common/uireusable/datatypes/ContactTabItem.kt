package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.util.GlobalConstants

/** A person that a contact tab lists. */
interface IPersonListItem

/** One tab of the contacts screen. */
class ContactTabItem(
    val tagName: GlobalConstants.EContactsFilterType,
    val title: String,
    val isContactsTab: Boolean,
    val isBuddiesTab: Boolean,
    val loadingText: String,
    val emptyText: String,
    val isSearchTab: Boolean,
    val presenceMatcher: IPresenceMatcher?,
    val dataProvider: IContactActionDataProvider<IPersonListItem>,
    val noContactAffinity: Boolean = false,
    val informationTab: Boolean = false,
    val isFavoriteTab: Boolean = false,
    var visibility: Boolean = true,
    val iconId: Int = 0,
    val isLongClickable: Boolean = true
)
