// Stand-in for the app's backend, for tests and the local start: people, relations, blocks, messages and comments.
package stubs;

final class PeopleStub {
    PeopleStub(BackendStub stub) {
    }
}
