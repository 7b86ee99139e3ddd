// Stand-in for the app's backend, for tests and the local start: privacy and notification settings, mutes and notifications.
package stubs;

final class SettingsStub {
    SettingsStub(BackendStub stub) {
    }
}
