/*
 * Integration tests for COrbCli against a native broker process that start launches once on a free
 * port. The broker prints its IOR as its first stdout line, so the shared addr and ior are ready
 * before any test runs. Tests call the echo service by address and then by IOR with MAC on, send a
 * file back into a chosen directory, and check each error message. main runs in a child JVM so
 * that a fresh ORB reads the configuration file.
 */
package mb4j;

import static org.junit.Assert.*;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import org.junit.*;

public class COrbCliTest
{
    static Process broker;
    static String addr, ior;

    static int freePort() throws IOException
    {
        // Port 0 lets the OS pick an unused port; closing the socket frees it for the broker or
        // for a failing connect.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @BeforeClass
    public static void start() throws IOException
    {
        int port = freePort();
        broker = new ProcessBuilder("target/broker", "" + port).start();
        // readLine blocks until the broker writes its IOR, so the tests start only after the
        // broker is running.
        ior = new BufferedReader(new InputStreamReader(broker.getInputStream())).readLine();
        addr = "localhost:" + port;
    }

    @AfterClass
    public static void stop()
    {
        broker.destroy();
    }

    static CMyPkg echo(COrbCli c, CMyPkg req)
    {
        CMyPkg res = new CMyPkg();
        // The client's error message becomes the assertion text, so a failed call shows why.
        assertEquals(c.getErrMsg(), 0, c.call("echo", req, res, 5000));
        return res;
    }

    @Test
    public void callEchoByAddressThenByIORWithMac()
    {
        COrbCli c = new COrbCli();
        assertEquals(0, c.connect(addr));
        CMyPkgTest.check(echo(c, CMyPkgTest.filled()));
        // The same client reconnects by IOR, and the signed call must still echo every field
        // intact.
        assertEquals(0, c.connectIOR(ior));
        c.setMacOn();
        CMyPkgTest.check(echo(c, CMyPkgTest.filled()));
    }

    @Test
    public void filesComeBackIntoFileDir() throws IOException
    {
        Path in = Files.createTempDirectory("in"), out = Files.createTempDirectory("out");
        Files.writeString(in.resolve("f.txt"), "body");
        COrbCli c = new COrbCli();
        c.connect(addr);
        // Files in the response are written into out, and the returned path is out joined with the
        // original base name.
        c.setFileDir(out.toString());
        CMyPkg req = new CMyPkg();
        req.addFile(in.resolve("f.txt").toString());
        CMyPkg res = echo(c, req);
        assertEquals(out.resolve("f.txt").toString(), res.getFiles().get(0));
        assertEquals("body", Files.readString(out.resolve("f.txt")));
    }

    @Test
    public void errors() throws IOException
    {
        COrbCli c = new COrbCli();
        CMyPkg req = new CMyPkg(), res = new CMyPkg();
        assertEquals(-1, c.call("echo", req, res, 0));
        assertEquals("not connected", c.getErrMsg());
        // Nothing listens on a newly freed port, so connect fails with "TRANSIENT".
        assertEquals(-1, c.connect("localhost:" + freePort()));
        assertEquals("TRANSIENT", c.getErrMsg());
        c.connect(addr);
        assertEquals(-1, c.call("nosuch", req, res, 0));
        assertEquals("no service nosuch", c.getErrMsg());
        req.addFile("/no/such/file");
        assertEquals(-1, c.call("echo", req, res, 0));
        // The call fails on the unreadable attached file and names its path.
        assertEquals("cannot read /no/such/file", c.getErrMsg());
    }

    /** In a JVM of its own: the configuration file applies at the ORB's first start, and print writes to the native stdout. */
    public static void main(String[] args)
    {
        COrbCli c = new COrbCli();
        c.setConfFile(args[0]);
        c.connect(args[1]);
        CMyPkg p = new CMyPkg();
        p.addInt("id", 7);
        p.addFile("f");
        // Expected output is "DEFAULT.id = 7" followed by each file name on its own line.
        p.print();
    }

    @Test
    public void confFileAndPrint() throws Exception
    {
        Path conf = Files.createTempFile("orb", ".cfg");
        Files.writeString(conf, "traceLevel = 25\n");
        // The child JVM gets this JVM's classpath plus the native library path and runs main with
        // the config file and broker address.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=target", "mb4j.COrbCliTest", conf.toString(), addr).start();
        assertEquals("DEFAULT.id = 7\nf\n", new String(p.getInputStream().readAllBytes()));
        // omniORB trace lines on stderr show that the configured traceLevel was applied.
        assertTrue(new String(p.getErrorStream().readAllBytes()).contains("omniORB: "));
    }
}
