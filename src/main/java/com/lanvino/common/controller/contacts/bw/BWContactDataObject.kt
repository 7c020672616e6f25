package com.lanvino.common.controller.contacts.bw

/** An entry of the BroadWorks enterprise directory; sorted by display name, then number. */
data class BWContactDataObject(
    val userId: String,
    val firstName: String,
    val lastName: String,
    val displayName: String,
    val number: String,
    val extension: String,
    val emailAddress: String
) : Comparable<BWContactDataObject> {
    override fun compareTo(other: BWContactDataObject) =
        compareValuesBy(this, other, { it.displayName }, { it.number })
}
