// Stand-in for the app's backend, for tests and the local start: public entries, search, reactions, engagement, saved entries, reports and lost notices.
package stubs;

final class DiscoveryStub {
    DiscoveryStub(BackendStub stub) {
    }
}
