// Stand-in for the app's backend, for tests and the local start: entries of every kind: create, read, change, delete, lists and publication receipts.
package stubs;

final class EntriesStub {
    EntriesStub(BackendStub stub) {
    }
}
