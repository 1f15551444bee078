// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.core;

public abstract class NotificationData {
}
