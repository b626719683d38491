/*
 * A source resource variant that carries an optional error message.
 */
package school.motiondesign.crystaliq.model

data class ResourceError(val message:String?) : SourceResource
