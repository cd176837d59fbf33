/*
 * Carries the EventQueue into every handler and observer call it makes.
 */
package com.velriren.sdk.common.event

data class EventHandlerContext(val eventQueue: EventQueue)
