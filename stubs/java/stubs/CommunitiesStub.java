// Stand-in for the app's backend, for tests and the local start: communities, membership, submissions, community chat and event participation.
package stubs;

final class CommunitiesStub {
    CommunitiesStub(BackendStub stub) {
    }
}
