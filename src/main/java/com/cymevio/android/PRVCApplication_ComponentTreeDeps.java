/*
 * Empty final class with no fields, constructors or methods declared.
 */
package com.cymevio.android;

public final class PRVCApplication_ComponentTreeDeps {
}
