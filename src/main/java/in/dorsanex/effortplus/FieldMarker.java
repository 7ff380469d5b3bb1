/*
 * Empty interface with no members, so implementing it adds nothing.
 */
package in.dorsanex.effortplus;

public interface FieldMarker {

}
