/*
 * Holds one full set of display texts as immutable values, and onboarding keeps its pairs of
 * strings in list order.
 */
package art.dinkel.tinynudge

/**
 * Each field is a non-null String, so every text must be supplied together, and as a data class
 * its equality and copy() work field by field.
 */
data class Copy(val title:String,val subtitle:String,val onboarding:List<Pair<String,String>>,val start:String,val skip:String,val addRoutine:String,val examples:String,val today:String,val next:String,val history:String,val settings:String,val done:String,val later:String,val pauseToday:String,val exactOk:String,val exactMissing:String,val notificationPermission:String,val noRoutines:String,val createSample:String,val wizardTitle:String,val name:String,val message:String,val timeWindow:String,val recurrence:String,val interval:String,val save:String,val back:String,val globalDefaults:String,val deleteHistory:String,val icon:String,val defaultIcon:String,val startTime:String,val endTime:String,val daysHint:String,val intro:String,val once:String,val daily:String,val weekdays:String)
