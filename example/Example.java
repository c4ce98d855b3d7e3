// Signs in to HOST:PORT (the same host and port for the service and the sign-in server), then
// prints each resource:
//   java -cp "target/classes:target/dependency/*" example/Example.java HOST PORT SSL USER PASSWORD PATH...
import com.quaredex.httpconnection.controller.HttpConnection;

public class Example {

    public static void main(String[] args) {
        int port = Integer.parseInt(args[1]);
        // Any args[2] other than "true", in any letter case, gives false and so plain HTTP.
        HttpConnection connection = HttpConnection.getInstance(args[0], port, Boolean.parseBoolean(args[2]),
                args[3], args[4], args[0], port);
        // Paths start at args[5]; with none given the program signs in and prints nothing.
        for (int i = 5; i < args.length; i++) {
            connection.updateConnection();
            System.out.println(connection.getInterests(args[i]));
        }
    }
}
