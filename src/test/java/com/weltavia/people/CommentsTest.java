/*
 * Checks three comment reads of a signed-in session against rows put into the zone beforehand: an
 * item's discussion threads with their replies and attachments, one thread's comments with authors
 * and attachment counts, and the collaborative comments on an item filtered by type. Zone.edit
 * fills the tables and Zone.signIn opens the session. Each Zone.ok call sends a named action with
 * a JSON argument array, and the asserts read the data array of its answer.
 */
package com.weltavia.people;

import static com.weltavia.people.Zone.BEARING;
import static com.weltavia.people.Zone.DECK;
import static org.junit.Assert.assertEquals;

import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An item's discussion threads, a thread's comments and the collaborative comments. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * JUnit runs this after every test, whether it passed or threw, so a failing assertion does
     * not skip the restore.
     */
    @After
    public void restore() throws Exception {
        Zone.restore();
    }

    @Test
    public void threadsCommentsAndCollaborativeCommentsOfAnItem() throws Exception {
        Zone.edit(d -> {
            // T1 belongs to DECK and T2 to BEARING, so a thread query for DECK must return T1
            // alone.
            Zone.rows(d, "commentthreads", "[{id:'T1',subject:'Cracks',message:'Found cracks',createddate:1704153600000,adjudicated:'0',itemid:'" + DECK + "'},"
                    + "{id:'T2',subject:'Bearing',message:'Rust',createddate:1704153600000,adjudicated:'1',itemid:'" + BEARING + "'}]");
            // Comments 1 and 2 sit on T1 and comment 3 on T2; T1's two comments give the reply
            // count of 2 and the two entries checked further down.
            Zone.rows(d, "comments", "[{commentid:1,subject:'Cracks',comment:'Photo attached',createdon:1704153600000,threadid:'T1',userid:26},"
                    + "{commentid:2,subject:'Re',comment:'Will fix',createdon:1704153700000,threadid:'T1',userid:27},"
                    + "{commentid:3,subject:'Rust',comment:'Paint it',createdon:1704153800000,threadid:'T2',userid:26}]");
            // the photo of comment 1 is an attachment item whose main item is the comment
            Zone.rows(d, "smartitems", "[{id:'A0000000-0000-0000-0000-0000000000A1',objectid:7101,name:'crack.jpg',mainitemid:'1',"
                    + "smartapp:101,parent:'201',issubitem:0,itemtype:2,version:1,data:{systemData:{name:'crack.jpg'}}}]");
            // C-1 to C-3 point at DECK and C-4 at BEARING; asking DECK for comments and issues
            // returns C-1 (type 1, read back as COMMENT) and C-2 (type 3, read back as ISSUE),
            // while C-3 with type 2 is left out.
            Zone.rows(d, "collaborativeservicecomments", "["
                    + "{uniqueid:'C-1',referenceid:'" + DECK + "',userid:26,resolved:'0',createdon:1704153600000,modifiedon:1704153600000,content:'Check joint',type:1,category:'qa'},"
                    + "{uniqueid:'C-2',referenceid:'" + DECK + "',userid:27,resolved:'1',createdon:1704153600000,modifiedon:1704153600000,content:'Leak',type:3},"
                    + "{uniqueid:'C-3',referenceid:'" + DECK + "',userid:27,resolved:'0',createdon:1704153600000,modifiedon:1704153600000,content:'Needs permit',type:2},"
                    + "{uniqueid:'C-4',referenceid:'" + BEARING + "',userid:26,resolved:'0',createdon:1704153600000,modifiedon:1704153600000,content:'Other item',type:1}]");
            // R-1's commentid ties it to C-1, so it shows up among C-1's replies.
            Zone.rows(d, "collaborativeservicereplies", "[{uniqueid:'R-1',commentid:'C-1',userid:27,createdon:1704153700000,modifiedon:1704153700000,content:'Done'}]");
        });
        SignedIn s = Zone.signIn();

        // the item's threads, each with its comments and their attachments
        JSONArray threads = Zone.ok(s, "getCommentsData", "[{start:0,limit:20,smartItemId:'" + DECK + "'}]").getJSONArray("data");
        assertEquals(1, threads.length());
        JSONObject thread = threads.getJSONObject(0);
        assertEquals("Cracks", thread.getString("subject"));
        assertEquals(2, thread.getJSONArray("reply").length());
        // The attachment is found through the smart item whose mainitemid '1' equals comment 1's
        // commentid.
        assertEquals("crack.jpg", thread.getJSONArray("attachments").getJSONObject(0).getString("name"));

        // a thread's comments, with their authors and attachment counts
        JSONArray comments = Zone.ok(s, "getCommentsForThread", "[{start:0,limit:20,searchText:'',commentsThreadId:'T1'}]").getJSONArray("data");
        assertEquals(2, comments.length());
        assertEquals("Archer Ann", comments.getJSONObject(0).getString("author"));
        // Comment 1 has the one attachment row; comment 2 has none, so its count is 0.
        assertEquals(1, comments.getJSONObject(0).getInt("noOfAttachments"));
        assertEquals("Baker Bob", comments.getJSONObject(1).getString("author"));
        assertEquals(0, comments.getJSONObject(1).getInt("noOfAttachments"));

        // collaborative comments of the asked types only, matched on the reference whatever its case
        JSONArray list = Zone.ok(s, "getCommentsList", "[{sourceZoneUUID:'alpha',primaryReferenceUUID:'" + DECK.toLowerCase()
                + "',type:'comment,issue'}]").getJSONArray("data");
        assertEquals(2, list.length());
        // The order of the list isn't asserted, so C-1 is picked by uniqueId and c2 is whichever
        // entry is left, found by identity.
        JSONObject c1 = list.getJSONObject(0).getString("uniqueId").equals("C-1") ? list.getJSONObject(0) : list.getJSONObject(1);
        JSONObject c2 = c1 == list.getJSONObject(0) ? list.getJSONObject(1) : list.getJSONObject(0);
        assertEquals("COMMENT", c1.getString("type"));
        // authorDisplay joins the user's two names with a comma, in the opposite order to the
        // space-separated author field of the thread comments.
        assertEquals("Ann,Archer", c1.getString("authorDisplay"));
        assertEquals("Done", c1.getJSONArray("replies").getJSONObject(0).getString("content"));
        assertEquals("ISSUE", c2.getString("type"));
        // The stored resolved value is the string '1', read back as a boolean.
        assertEquals(true, c2.getBoolean("resolved"));
    }
}
