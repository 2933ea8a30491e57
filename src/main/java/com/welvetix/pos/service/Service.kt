/*
 * Marker interface with no members, used as the common service supertype.
 */
package com.welvetix.pos.service

interface Service
