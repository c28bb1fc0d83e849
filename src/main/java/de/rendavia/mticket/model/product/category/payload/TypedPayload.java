/*
 * Shared base for payloads carrying a type string; the field is package-private so subclasses here
 * read it directly.
 */
package de.rendavia.mticket.model.product.category.payload;

public abstract class TypedPayload {
    String type;
}
