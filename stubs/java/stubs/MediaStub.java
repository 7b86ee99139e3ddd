// Stand-in for the app's backend, for tests and the local start: media uploads and downloads, and road routing.
package stubs;

final class MediaStub {
    MediaStub(BackendStub stub) {
    }
}
