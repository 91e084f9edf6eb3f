/*
 * A memberless singleton, usable wherever a single marker value is needed.
 */
package app.galretro.core

object NoPointer
