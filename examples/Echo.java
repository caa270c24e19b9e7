// mb4j example: java -cp target/classes -Djava.library.path=target examples/Echo.java localhost:PORT
// Sends a package with fields in two groups to the broker's echo service and prints the response.
import mb4j.*;

public class Echo
{
    public static void main(String[] args)
    {
        COrbCli cli = new COrbCli();
        CMyPkg req = new CMyPkg(), res = new CMyPkg();
        req.addString("name", "Ann");
        req.addInt("id", 7);
        req.addDouble("bal", 2.5, "ACC");
        if (cli.connect(args[0]) != 0 || cli.call("echo", req, res, 5000) != 0)
            System.out.println("failed: " + cli.getErrMsg());
        else
            res.print();
    }
}
