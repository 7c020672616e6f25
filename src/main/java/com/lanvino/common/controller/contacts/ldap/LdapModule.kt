/*
 * Declares the LDAP module and a contact-action data provider built on it.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class LdapModule

class LdapDataProvider(private val module: LdapModule) : IContactActionDataProvider<IPersonListItem>
