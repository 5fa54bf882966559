package com.dorririx.devicebridge.integration.db;

/**
 * The application's database handle, held by DeviceApplication.
 */
public class DatabaseHandler {
}
