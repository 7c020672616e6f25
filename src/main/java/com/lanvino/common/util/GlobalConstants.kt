/*
 * App-wide constants, here the filter kinds that tag contact tabs.
 */
package com.lanvino.common.util

object GlobalConstants {
    enum class EContactsFilterType { TEAM, CONTACTS, BUDDIES, FAVORITES, FRIENDS, DIRECTORY, BROADWORKS, LDAP }
}
