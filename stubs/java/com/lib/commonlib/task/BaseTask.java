// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.task;

/**
 * Base class of the SDK's tasks.
 */
public abstract class BaseTask {
}
