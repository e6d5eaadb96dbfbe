package com.NorreVio;

// SKELETON: to be written (issue 6)
final class ConnectivityChecker {
    static boolean isConnected() { return true; }
}
