/*
 * Volley GET request that parses an XML list of majors into LeadMajor objects. Sub-categories
 * (smallClassType) are written straight to the database through MajorDao while parsing and are not
 * part of the returned list. parseNetworkResponse runs on Volley's worker thread, so those
 * database writes happen there. deliverResponse then hands the list to the listener on the main
 * thread.
 */
package com.obdera.chinaacc.ebook.pad.app.network;

import android.content.Context;
import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.pad.app.dao.MajorDao;
import com.obdera.chinaacc.ebook.pad.app.entity.LeadMajor;
import com.obdera.chinaacc.ebook.pad.app.entity.SmallClass;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * <ul>
 * <li>类说明：获取专区列表
 * </ul>
 */
public class ClassListRequest extends Request<List<LeadMajor>> {

    private Response.Listener<List<LeadMajor>> listener;

    private Context context;
    /**
     * Created once per request. It receives every SmallClass as soon as its closing tag is
     * reached.
     */
    private MajorDao majorDao;

    public ClassListRequest(String url, Response.Listener<List<LeadMajor>> listener, Response.ErrorListener error,
            Context context) {
        super(Method.GET, url, error);
        this.listener = listener;
        this.context = context;
        majorDao=new MajorDao(context);
    }

    /**
     * 处理XML数据
     */
    @Override
    protected Response<List<LeadMajor>> parseNetworkResponse(NetworkResponse response) {
         // Stays null when there is no response or when parsing fails.
         List<LeadMajor> majors = null;
         if(response!=null){
             InputStream input=new ByteArrayInputStream(response.data);
             if (input != null) {
                 majors=parseXml(input);
             }
         }
        // Reported as success even when majors is null, so a parse failure reaches the listener as
        // a null list and not through the error listener.
        return Response.success(majors, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Skips delivery when no listener was given.
     */
    @Override
    protected void deliverResponse(List<LeadMajor> response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * 解析XML数据
     */
    private List<LeadMajor> parseXml(InputStream input) {
        // Event-driven pull parsing. major and smallClass hold the elements currently open, and
        // child tags fill whichever one is current.
        XmlPullParser parser = Xml.newPullParser();
        List<LeadMajor> majorList=null;
        try {
            parser.setInput(input, "UTF-8");
            int eventType = parser.getEventType();
            LeadMajor major = null;
            SmallClass smallClass=null;
            List<SmallClass> smallClassList;
            // The outer loop only prepares the list at START_DOCUMENT. On the first start tag
            // other than "res", the inner loop below takes over and consumes events until it meets
            // a tag named "res", start or end.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT: {
                    majorList = new ArrayList<LeadMajor>();
                    smallClassList=new ArrayList<SmallClass>();
                    break;
                }
                // If the root element is "res", its start tag skips the inner loop. The next start
                // tag then starts the inner loop, which runs until the closing "res".
                case XmlPullParser.START_TAG: {
                    // Read everything up to the "res" tag
                    while (eventType == XmlPullParser.TEXT
                            || parser.getName() == null
                            || !parser.getName().equalsIgnoreCase("res")) {
                        switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (parser.getName() == null) {
                                parser.next();
                                continue;
                            }
                            // Each classType opens a new LeadMajor. Its child tags must follow it,
                            // because classID, className, classbgcolor, picUrl and a major's
                            // orderNum all write to this object.
                            if ("classType".equalsIgnoreCase(parser
                                    .getName())) {
                                major = new LeadMajor();
                            } else if ("classID".equalsIgnoreCase(parser
                                    .getName())) {
                                major.setMajorId(parser.nextText());
                            } else if ("className".equalsIgnoreCase(parser
                                    .getName())) {
                               major.setMajorName(parser.nextText());
                            } else if ("classbgcolor".equalsIgnoreCase(parser
                                    .getName())) {
                                major.setMajorColor(parser.nextText());
                            }else if("orderNum".equalsIgnoreCase(parser.getName())){
                                // Integer.valueOf throws on empty or non-numeric text, which
                                // discards the whole result. 小类内的orderNum属于小类
                                if (smallClass != null) {
                                    smallClass.setOrderNum(Integer.valueOf(parser.nextText()));
                                } else {
                                    major.setMajorSequence(Integer.valueOf(parser.nextText()));
                                }
                            }else if("smallClassType".equalsIgnoreCase(parser.getName())){
                                // Needs classID to appear earlier inside the same classType.
                                // Otherwise getMajorId is null or non-numeric, Integer.valueOf
                                // throws, and the whole list becomes null. Example: classID 3,
                                // then smallClassType with smallClassID 7 and orderNum 1, gives a
                                // SmallClass with parent 3, id 7 and order 1.
                                smallClass=new SmallClass();
                                smallClass.setParentMajorId(Integer.valueOf(major.getMajorId()));
                            }else if("smallClassID".equalsIgnoreCase(parser.getName())){
                                smallClass.setSmallClassId(Integer.valueOf(parser.nextText()));
                            }else if("smallClassName".equalsIgnoreCase(parser.getName())){
                                smallClass.setSmallClassName(parser.nextText());
                            }else if("picUrl".equalsIgnoreCase(parser.getName())){
                                major.setImagePath(parser.nextText());
                            }
                            break;

                        // Closing tags commit the open object. A major is added to the list only
                        // at its end tag, so an unterminated classType is never returned.
                        case XmlPullParser.END_TAG:
                            if ("classType".equalsIgnoreCase(parser
                                    .getName())) {
                                majorList.add(major);
                            }else if("smallClassType".equalsIgnoreCase(parser.getName())){
                                // Saved when the tag closes. Resetting smallClass to null makes
                                // any later orderNum in the same classType apply to the major
                                // again. Rows saved before an exception are not undone here.
                                majorDao.saveMajorTopic(smallClass);
                                smallClass = null;
                            }
                            break;
                        default:
                            break;
                        }

                        // Advances the inner loop. The outer loop's own next() then runs once more
                        // after the inner loop exits on the "res" tag.
                        eventType = parser.next();
                    }
                    break;
                 }
                default:
                    break;
                }
                eventType = parser.next();
            }
            // End document
        } catch (Exception e) {
            // Any exception, including NumberFormatException from Integer.valueOf, replaces the
            // partly built list with null.
            majorList=null;
            e.printStackTrace();
            System.out.println(e.toString());
        }
        return majorList;
    }

}
