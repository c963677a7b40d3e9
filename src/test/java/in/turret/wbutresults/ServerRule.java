package in.turret.wbutresults;

import org.junit.rules.ExternalResource;

import stub.ResultsServer;

/** Starts the servers' stand-in before each test and stops it after. */
class ServerRule extends ExternalResource {
    ResultsServer server;

    @Override
    protected void before() throws Throwable {
        server = ResultsServer.start();
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("published.version");
    }
}
