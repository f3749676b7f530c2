/*
 * The README's example of the library calls, run with the hosts started:
 *   java -cp "target/classes:$(cat target/classpath.txt)" example/LibraryCalls.java
 */
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.obtedex.interlibrary.action.resolve.ResolveAction;
import org.obtedex.interlibrary.action.resolve.ResolveRequest;
import org.obtedex.interlibrary.action.search.SearchAction;
import org.obtedex.interlibrary.action.search.SearchRequest;
import org.obtedex.interlibrary.action.search.cql.CQLAction;
import org.obtedex.interlibrary.action.search.cql.CQLRequest;
import org.obtedex.interlibrary.action.search.pqf.PQFAction;
import org.obtedex.interlibrary.action.search.pqf.PQFRequest;
import org.obtedex.interlibrary.action.search.pqf.PQFResponse;
import org.obtedex.interlibrary.api.action.ActionListener;
import org.obtedex.interlibrary.common.DefaultBibliographicDescription;
import org.obtedex.interlibrary.common.Interlibrary;
import org.obtedex.interlibrary.common.util.ConfigLoader;

public class LibraryCalls {

    /**
     * Builds one Interlibrary from the settings that ConfigLoader loads from "config". It runs
     * four blocking calls, one per action, and prints each response map. It then submits one PQF
     * request asynchronously and closes the Interlibrary.
     */
    public static void main(String[] args) throws Exception {
        Interlibrary interlibrary = new Interlibrary(ConfigLoader.loadSettings("config"));
        // init is called before any execute or submit call on this instance.
        interlibrary.init();
        System.out.println(interlibrary.execute(SearchAction.INSTANCE,
                SearchRequest.builder().setCQL("dc.title = beispielbuch").build()).asMap());
        System.out.println(interlibrary.execute(CQLAction.INSTANCE,
                CQLRequest.builder().setCQL("dc.title = zweites").build()).asMap());
        System.out.println(interlibrary.execute(PQFAction.INSTANCE,
                PQFRequest.builder().setKey("title").setPQF("drittes beispiel").build()).asMap());
        // Names the "elasticsearch" service, so only that service of the resolve action is asked,
        // not all of them. The description carries just an ISSN.
        System.out.println(interlibrary.execute(ResolveAction.INSTANCE, ResolveRequest.builder()
                .setService("elasticsearch")
                .setBibliographicDescription(DefaultBibliographicDescription.builder().setISSN("1234-5678").build())
                .build()).asMap());
        // submit hands the future responses to the listener instead of returning a response.
        interlibrary.submit(PQFAction.INSTANCE, PQFRequest.builder().setKey("id").setPQF("4").build(),
                new ActionListener<>() {
                    @Override
                    public void onFutureResponses(Stream<Future<PQFResponse>> futureResponses) {
                        // Each future.get blocks until that service answers, so responses print
                        // one at a time in stream order.
                        futureResponses.forEach(future -> {
                            try {
                                System.out.println(future.get().asMap());
                            } catch (Exception e) {
                                // get throws checked exceptions that the forEach lambda cannot
                                // declare, so they are wrapped. The wrapping exception stops the
                                // remaining futures from being read.
                                throw new IllegalStateException(e);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Only prints the stack trace; it does not throw.
                        throwable.printStackTrace();
                    }
                });
        interlibrary.close();
    }
}
