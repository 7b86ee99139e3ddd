// Stand-in for the app's backend, for tests and the local start: recorded activities and their privacy.
package stubs;

final class TracksStub {
    TracksStub(BackendStub stub) {
    }
}
