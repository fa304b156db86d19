/*
 * Pairs a property name with a nullable value. Equality, hashing and the string form are based on
 * both, so two instances with the same name and value compare equal.
 */
package tortafen.octomobsdk.events

class UserProperty(val property: String, val propertyValue: Any?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserProperty) return false

        if (property != other.property) return false
        if (propertyValue != other.propertyValue) return false

        return true
    }

    override fun hashCode(): Int {
        var result = property.hashCode()
        // A null value contributes 0, matching equals treating two null values as equal.
        result = 31 * result + (propertyValue?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "UserProperty(property=$property, value=${propertyValue})"
    }

}
