/*
 * Alias handler that reuses CompareLatestHandler's behaviour unchanged.
 */
package com.lorlania.eclipse.commands;

public class CompareReportsHandler extends CompareLatestHandler {
}
