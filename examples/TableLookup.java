/*
 * Command-line lookup that opens the table service named by the first argument, waiting up to 5000
 * ms, then fetches the record whose key field 1 equals the second argument and prints its field 2
 * or the returned status.
 */
import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.database.Key;
import com.ralnotro.middleware.database.Record;
import com.ralnotro.middleware.service.ServiceHandle;
import com.ralnotro.middleware.service.TableClient;

/**
 * Opens a table through the router and looks up one key.
 * Usage: java -cp target/classes examples/TableLookup.java URL KEY
 */
public class TableLookup {
    public static void main(String[] args) throws Exception {
        Application application = new Application(null);
        TableClient tableClient = new TableClient(application);
        // The thread starts only after the TableClient is created, so the client is already
        // registered as a component of the managed end point.
        application.startThread();
        try {
            tableClient.openService(new ServiceHandle("table", args[0]), 5000);
        } catch (MiddlewareException e) {
            System.err.println(args[0] + ": " + e.getMessage());
            // Stops the application's threads and closes its router connections before exiting
            // with status 1.
            application.postDiesToThreads();
            System.exit(1);
        }

        Key key = new Key();
        key.initialize(tableClient, 0);
        key.setField(1, args[1]);
        Record record = new Record();
        StatusCode statusCode = tableClient.getEqual(key, record);
        // Only success prints field 2; any other status is printed by its name.
        if (statusCode == StatusCode.STATUS_CODE_SUCCESS)
            System.out.println(args[1] + ": " + record.getFieldString(2));
        else
            System.out.println(args[1] + ": " + statusCode);
        tableClient.closeService();
    }
}
