/*
 * Mutable one-value box that lets code share and reassign a reference.
 */
package xyz.evnera.wastedtime

class Pointer<T>(var elem: T)
