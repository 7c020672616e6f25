/*
 * Declares ContactsApi, an empty class for the local contacts API.
 */
package com.lanvino.common.controller.contacts.local

class ContactsApi
