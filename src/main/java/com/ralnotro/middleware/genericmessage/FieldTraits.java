/*
 * Marks a field as mandatory or optional. Map entries decoded in this package use the mandatory
 * trait.
 */
package com.ralnotro.middleware.genericmessage;

public enum FieldTraits {
    MandatoryTraits,
    OptionalTraits
}
