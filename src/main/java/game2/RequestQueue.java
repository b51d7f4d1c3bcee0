package game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/*
 * This class provides queue to communicate with the server thread. It
 * provides methods to queue requests for various actions which are then
 * processed one by one on a background thread.
 */

public final class RequestQueue implements Runnable {
    /**
     * Set by stop() on the caller's thread and read by the worker, so it is volatile. Once true,
     * the loop exits and no listener callback is made for a request that is still in progress.
     */
    private volatile boolean stopped;
    // Constants that refers to which kind of action is supposed to be
    // performed.
    private static final Integer KIND_DOWNLOAD = new Integer(-1);
    /**
     * The kinds are compared with == in run(), so they rely on identity. Only these exact
     * instances may be queued; an equal Integer built elsewhere would match no branch and the
     * request would be dropped.
     */
    private static final Integer KIND_NICKNAME = new Integer(-2);
    private static final Integer KIND_STATUS = new Integer(-4);
    private static final Integer KIND_RECOMMEND = new Integer(-5);
    private static final Integer KIND_LOOKUP = new Integer(-6);
    private static final Integer KIND_QUERY = new Integer(-7);
    private static final Integer KIND_SEARCH = new Integer(-8);

    /**
     * These four vectors are parallel. Element i of each describes the same request, so every
     * enqueue appends to all four and run() removes index 0 from all four, both under the object
     * lock.
     */
    private Vector kinds = new Vector();      // kind of the requests.
    private Vector listeners = new Vector();  // listener that asks for action.
    private Vector args = new Vector();       // string arguments of the requests.
    private Vector ids = new Vector();        // ID number of each request.
    /**
     * This counter is static, so IDs keep rising across every RequestQueue instance. It is only
     * changed inside the synchronized enqueue methods of a single instance.
     */
    private static int requestCount = 0;      // number of requests made so
                                              // far.

    private static boolean nicknameLoaded = false;  // true when nickname has
                                                // been successfully loaded.

    /*
     * Constructor of the class.
     */

    public RequestQueue() {
        stopped = false;
        // The worker thread starts inside the constructor, so run() can begin before the caller
        // holds the reference. That only works because all the fields are set before this line.
        new Thread(this).start();
    }

    /*
     * Method for requesting of currently recommended game.
     *
     * @param dest  GameListener instance that processes this request after the
     *              request has been populated.
     */

    public final synchronized void requestRecommend(GameListener dest) {
        // Encode object kind, destination, arguments and ID number to their
        // respective containers.
        kinds.addElement(KIND_RECOMMEND);
        listeners.addElement(dest);
        args.addElement(null);
        // The pre-increment makes the first request ID 1.
        ids.addElement(new Integer(++requestCount));
        // Notify the server thread to process the current item.
        notify();
    }

    /*
     * Method for publication of the game rating.
     *
     * @param rating    Value of the new rating
     * @param param     not sent with the request
     * @param dest      GameListener instance that processes this request after the
     *                  request has been populated.
     */

    public final synchronized void queueStatus(int rating, String param,
                                               GameListener dest) {
        // Encode object kind, destination, arguments and ID number to their
        // respective containers.
        kinds.addElement(KIND_STATUS);
        listeners.addElement(dest);
        // The incoming param is discarded and only the rating is queued, e.g. rating 4 gives "4".
        // The status branch therefore always takes the no-separator path and sends a null title.
        param = Integer.toString(rating);
        args.addElement(param);
        ids.addElement(new Integer(++requestCount));
        // Notify the server thread to process the current item.
        notify();
    }

    /*
     * Method for submitting the game score.
     *
     * @param score     New value of game score
     * @param param     String parameter to be posted with the entry
     * @param dest      GameListener instance that processes this request after the
     *                  request has been populated.
     * @return          ID number of the request.
     */

    public final synchronized int queueQuery(int score, String param,
                                             GameListener dest) {
        // Encode object kind, destination, arguments and ID number to their
        // respective containers.
        kinds.addElement(KIND_SEARCH);
        listeners.addElement(dest);
        // A score of 120 with param "a|b" is queued as "120|a|b". run() splits on the first two
        // separators, so a param with no '|' leaves the data null, and a null param becomes the
        // text "null".
        param = score + "|" + param;
        args.addElement(param);
        ids.addElement(new Integer(++requestCount));
        // Notify the server thread to process the current item.
        notify();
        // This is read while the lock is still held, so it equals the ID just stored for this
        // request.
        return requestCount;
    }

    /*
     * Method for submitting the game score and reporting failures to the
     * listener.
     *
     * @param level     Value posted with the entry.
     * @param result    string parameter to be posted with the entry
     * @param param     not sent with the request
     * @param dest      GameListener instance that processes this request after the
     *                  request has been populated.
     * @return          ID number of the request.
     */

    public final synchronized int queueQueryPaged(int level, String result,
                                                  String param, GameListener dest) {
        // Encode object kind, destination, arguments and ID number to their
        // respective containers.
        kinds.addElement(KIND_QUERY);
        listeners.addElement(dest);
        // This follows the same layout as queueQuery: level first, then result. run() splits it
        // the same way.
        param = level + "|" + result;
        args.addElement(param);
        ids.addElement(new Integer(++requestCount));
        // Notify the server thread to process the current item.
        notify();
        return requestCount;
    }

    /*
     * Method for registering the account of current user.
     *
     * @param nickname  Nickname of the current user
     * @param email     Email address of the current user, may be null
     * @param dest      GameListener instance that processes this request after the
     *                  request has been populated.
     */

    public final synchronized void queueLookup(String nickname, String email,
                                               GameListener dest) {
        // Encode object kind, destination, arguments and ID number to their
        // respective containers.
        kinds.addElement(KIND_LOOKUP);
        listeners.addElement(dest);
        // run() splits on the last '|', so a nickname containing '|' is still recovered as long as
        // an email is given.
        if (email != null)
            nickname += "|" + email;
        args.addElement(nickname);
        ids.addElement(new Integer(++requestCount));
        // Notify the server thread to process the current item.
        notify();
    }

    /*
     * Method for downloading of content from the remote server
     *
     * @param level     Name of the content to be downloaded
     * @param info      Number with which the request shall be posted
     * @param dest      GameListener instance that processes this request after the
     *                  request has been populated.
     */

    public final synchronized void queueDownload(String level, int info,
                                                 GameListener dest) {
        // Encode object kind, destination, arguments and ID number to their
        // respective containers.
        kinds.addElement(KIND_DOWNLOAD);
        listeners.addElement(dest);
        // run() splits on the first '|', so the level name must not contain '|'. Otherwise the
        // number parse fails and the worker thread dies with an exception.
        args.addElement(level + "|" + String.valueOf(info));
        ids.addElement(new Integer(++requestCount));
        // Notify the server thread to process the current item.
        notify();
    }

    /*
     * Method that loads the user nickname once and passes it to the listener.
     *
     * @param dest      GameListener instance that processes this request after the
     *                  request has been populated.
     */

    private void loadNickname(GameListener dest) {
        // This method is not synchronized. It runs only on the worker thread, so the static flag
        // is written by one thread per queue.
        if (!nicknameLoaded) {
            // If the nickname has been successfully loaded, pass it to the
            // listener and set the nickname loaded flag of this class.
            StringBuffer localString = new StringBuffer();
            int localInt;
            localInt = Level.lookupUserProp("nickname", localString);
            // The flag is set only when the lookup returns a positive value, so a failed lookup is
            // retried before the next request that calls this method.
            if (!stopped && localInt > 0) {
                dest.log(localString.toString());
                nicknameLoaded = true;
            }
        }
    }

    /*
     * Method that queues lookup of the user nickname.
     *
     * @param dest      GameListener instance that processes this request after the
     *                  request has been populated.
     */

    public final synchronized void queueNickname(GameListener dest) {
        // Encode object kind, destination, arguments and ID number to their
        // respective containers.
        kinds.addElement(KIND_NICKNAME);
        listeners.addElement(dest);
        args.addElement(null);
        ids.addElement(new Integer(++requestCount));
        // Notify the server thread to process the current item.
        notify();
    }

    /*
     * Method that contains the very essence of the class - the thread's run()
     * method
     */

    public final void run() {
        Integer kind;
        String str;
        int id;
        GameListener dest;
        while (!stopped) {
            // Acquire exclusive access to queue;
            synchronized (this) {
                // If queue is empty, block the current thread until
                // another one notifies.
                while (kinds.size() == 0) {
                    if (stopped) {
                        return;
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                    // stop() notifies the waiting thread, and this check lets it return instead of
                    // waiting again. Requests still queued at that point are never processed.
                    if (stopped) {
                        return;
                    }
                }
                // Get the and remove the item from queue.
                kind = (Integer) kinds.elementAt(0);
                dest = (GameListener) listeners.elementAt(0);
                str = (String) args.elementAt(0);
                id = ((Integer) ids.elementAt(0)).intValue();
                // The head is taken out before the lock is released, so the network work below
                // runs without blocking producers from enqueuing.
                kinds.removeElementAt(0);
                listeners.removeElementAt(0);
                args.removeElementAt(0);
                ids.removeElementAt(0);
            }
            // Each request calls exactly one listener method, and only while not stopped. If a
            // kind matches no branch, the request is silently dropped.
            if (kind == KIND_DOWNLOAD) {
                // Download the requested content.
                loadNickname(dest);
                int spi = str.indexOf("|");
                String level = str.substring(0, spi);
                int star = Integer.parseInt(str.substring(spi + 1));
                DataInputStream levelStream =
                        Level.fetchHighScore(star, 10, level);
                boolean failed = true;
                // If connection and downloads both successful, get the
                // GameListener to process the newly downloaded data
                if (levelStream != null) {
                    LevelActor localLevelActor = new LevelActor(false);
                    // A negative return from readHeader counts as a failed download and is
                    // reported through setMode.
                    if (localLevelActor.readHeader(levelStream) > -1
                            && !stopped) {
                        failed = false;
                        dest.addItem(id, localLevelActor, level, star);
                    }
                }
                // Otherwise, get GameListener to show the information about
                // the error.
                if (!stopped && failed) {
                    dest.setMode(id);
                }
            } else if (kind == KIND_NICKNAME) {
                // Load the nickname.
                StringBuffer nicknameHolder = new StringBuffer();
                int ec;
                ec = Level.lookupUserProp("nickname", nicknameHolder);
                if (!stopped && ec > 0) {
                    // If nickname has been loaded successfully, tell it to
                    // the destination.
                    dest.showTitle(id, nicknameHolder.toString());
                    nicknameLoaded = true;
                } else if (!stopped) {
                    // Otherwise, tell the destination the error code.
                    dest.setSize(id, ec);
                }
            } else if (kind == KIND_RECOMMEND) {
                // Recommend the user some games.
                String[] opt = null;
                // Load the nickname first.
                loadNickname(dest);
                DataInputStream dis = null;
                HttpConnection resConn = null;
                DataOutputStream dos = null;
                try {
                    // Open the connection and send the request.
                    resConn = Level.openConnection();
                    dos = Level.openRequest(resConn, 1);
                    dos.writeUTF("M7RecommendGame");
                    dis = Level.readResponse(resConn);
                    // A positive status is followed by a count and then that many UTF strings. A
                    // non-positive status leaves opt null, which is reported as a failure.
                    if (dis.readInt() > 0) {
                        int size = dis.readInt();
                        opt = new String[size];
                        for (size = 0; size < opt.length; ++size) {
                            opt[size] = dis.readUTF();
                        }
                    }
                } catch (Exception ex) {
                    opt = null;
                } finally {
                    // Close everything that has been opened.
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (IOException e) {
                        }
                    }
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (IOException e) {
                        }
                    }
                    if (resConn != null) {
                        try {
                            resConn.close();
                        } catch (IOException e) {
                        }
                    }
                }

                if (!stopped) {
                    if (opt == null) {
                        // Tell the destination that the request failed.
                        dest.setSpeed(id);
                    } else {
                        // Otherwise issue the options.
                        dest.showOptions(id, opt);
                    }
                }
            } else if (kind == KIND_STATUS) {
                // Send the game rating to the server.
                loadNickname(dest);
                int sli = 1;
                String tit = null;
                int lici = str.indexOf("|");
                if (lici != -1) {
                    sli = Integer.parseInt(str.substring(0, lici));
                    tit = str.substring(lici + 1);
                } else {
                    sli = Integer.parseInt(str);
                }
                int ec = Level.rateGame(sli, tit);
                if (!stopped) {
                    // Tell the destination whether the rating succeeded.
                    if (ec <= 0) {
                        dest.scrollTo(id);
                    } else {
                        dest.setPosition(id, sli);
                    }
                }
            } else if (kind == KIND_SEARCH) {
                // Submit the score.
                loadNickname(dest);
                StringBuffer responseBuffer = new StringBuffer();
                // Sepparate information about the query
                int ii1 = str.indexOf("|");
                int ii2 = str.indexOf("|", ii1 + 1);
                // Gather the results.
                int score = Integer.parseInt(str.substring(0, ii1));
                String address, data;
                if (ii2 != -1) {
                    address = str.substring(ii1 + 1, ii2);
                    data = str.substring(ii2 + 1);
                } else {
                    address = str.substring(ii1 + 1);
                    data = null;
                }
                int ec = Level.submitHighScore(score, address, data,
                        responseBuffer);
                // A negative result from a score submission is not reported to the listener here.
                // Only the KIND_QUERY branch reports failures.
                if (!stopped && ec >= 0) {
                    dest.drawText(id, ec, responseBuffer.toString());
                }
            } else if (kind == KIND_LOOKUP) {
                // Register the user.
                int spi = str.lastIndexOf('|');
                String email = null;
                if (spi >= 0) {
                    String nick = str.substring(0, spi);
                    email = str.substring(spi + 1);
                    str = nick;
                }
                StringBuffer passwordHolder = new StringBuffer();
                int ec = Level.registerUser(str, email, passwordHolder);
                if (!stopped) {
                    String password = passwordHolder.toString();
                    if (ec > 0) {
                        dest.showMessage(id, str, password);
                    } else {
                        // On failure, the password text is still passed along with the error code.
                        // It may be empty.
                        dest.setStat(id, password, ec);
                    }
                }
            } else if (kind == KIND_QUERY) {
                // Submit the score and report failures too.
                loadNickname(dest);
                StringBuffer localString = new StringBuffer();
                // Separate information about the query
                int ii1 = str.indexOf("|");
                int ii2 = str.indexOf("|", ii1 + 1);
                // Get the results.
                int level = Integer.parseInt(str.substring(0, ii1));
                String email, nick;
                if (ii2 != -1) {
                    nick = str.substring(ii1 + 1, ii2);
                    email = str.substring(ii2 + 1);
                } else {
                    nick = str.substring(ii1 + 1);
                    email = null;
                }
                int ec = Level.submitHighScore(level, nick, email,
                        localString);
                if (!stopped) {
                    if (ec >= 0) {
                        dest.setText(id, ec, localString.toString());
                    } else {
                        dest.setVolume(id);
                    }
                }
            }
        }
    }

    /*
     * Method to stop the server thread
     */

    public final void stop() {
        // The flag is set before notify so that a waiting worker sees it as soon as it wakes. Work
        // already under way is not interrupted and finishes without a callback.
        stopped = true;
        synchronized (this) {
            notify();
        }
    }
}
