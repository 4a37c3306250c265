/*
 * Six screen identifiers, from onboarding through settings.
 */
package art.dinkel.tinynudge

enum class Screen { ONBOARDING, HOME, WIZARD, EXAMPLES, HISTORY, SETTINGS }
