/*
 * The repeat modes a window can use. They are stored by name.
 */
package art.dinkel.tinynudge

enum class Recurrence { ONCE, DAILY, WEEKDAYS }
