/*
 * Memberless module held by BriaGraph and passed to ContactTabManager.
 */
package com.lanvino.common.teams

class TeamsModule
