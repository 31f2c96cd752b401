/*
 * Defines a session type with no members, which HandlerRequestImpl uses as the type of a field.
 */
package com.motorola.httpserver.handlermanager;

public class HandlerSessionImpl {
}
