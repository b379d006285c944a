/*
 * Turns the XML of one datalog, as the meter sends it for datalogs/<file>, into ChannelLog objects.
 * Each <channel> element (attributes plan, name, frequency, offset, type) gives one ChannelLog; its
 * <analog> or <digital> child (profile, date, bw, and for digital also mode, status, modulation and sr)
 * gives the AnalogInfo or DigitalInfo; every parameter element inside it (level, audio, va, cn for
 * analog; power, cn, mer, cber, preber, postber for digital) gives a ParamInfo from its value, check
 * and bars attributes. A document that does not parse gives the channels read before the error.
 */
package com.elralor.H30Series;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class DatalogXMLParser {

    public static ArrayList<ChannelLog> parseXML(String xml) {
        ArrayList<ChannelLog> channelLogs = new ArrayList<ChannelLog>();
        ChannelLog channel = null;
        ChannelLog.AnalogInfo analogInfo = null;
        ChannelLog.DigitalInfo digitalInfo = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (tag.equals("channel")) {
                        channel = new ChannelLog(get(parser, "plan"), get(parser, "name"), get(parser, "frequency"),
                                get(parser, "offset"), get(parser, "type"), null, null);
                    } else if (tag.equals("analog") && channel != null) {
                        analogInfo = new ChannelLog.AnalogInfo();
                        analogInfo.setProfile(get(parser, "profile"));
                        analogInfo.setDate(get(parser, "date"));
                        analogInfo.setBw(get(parser, "bw"));
                        channel.setAnalogInfo(analogInfo);
                    } else if (tag.equals("digital") && channel != null) {
                        digitalInfo = new ChannelLog.DigitalInfo();
                        digitalInfo.setProfile(get(parser, "profile"));
                        digitalInfo.setDate(get(parser, "date"));
                        digitalInfo.setBw(get(parser, "bw"));
                        digitalInfo.setMode(get(parser, "mode"));
                        digitalInfo.setStatus(get(parser, "status"));
                        digitalInfo.setModulation(get(parser, "modulation"));
                        digitalInfo.setSr(get(parser, "sr"));
                        channel.setDigitalInfo(digitalInfo);
                    } else if (analogInfo != null) {
                        setAnalogParam(analogInfo, tag, getParam(parser));
                    } else if (digitalInfo != null) {
                        setDigitalParam(digitalInfo, tag, getParam(parser));
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (tag.equals("channel") && channel != null) {
                        channelLogs.add(channel);
                        channel = null;
                    } else if (tag.equals("analog")) {
                        analogInfo = null;
                    } else if (tag.equals("digital")) {
                        digitalInfo = null;
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e("Error", "XmlPullParserException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Error", "IOException");
        }
        return channelLogs;
    }

    // An absent attribute reads as an empty string, so the screens can compare it safely
    private static String get(XmlPullParser parser, String attribute) {
        String value = parser.getAttributeValue(null, attribute);
        return value != null ? value : "";
    }

    private static ChannelLog.ParamInfo getParam(XmlPullParser parser) {
        int bars;
        try {
            bars = Integer.parseInt(get(parser, "bars"));
        } catch (NumberFormatException e) {
            bars = 0;
        }
        return new ChannelLog.ParamInfo(get(parser, "value"), get(parser, "check"), bars);
    }

    private static void setAnalogParam(ChannelLog.AnalogInfo info, String tag, ChannelLog.ParamInfo param) {
        switch (tag) {
            case "level":
                info.setLevel(param);
                break;
            case "audio":
                info.setAudio(param);
                break;
            case "va":
                info.setVa(param);
                break;
            case "cn":
                info.setCn(param);
                break;
        }
    }

    private static void setDigitalParam(ChannelLog.DigitalInfo info, String tag, ChannelLog.ParamInfo param) {
        switch (tag) {
            case "power":
                info.setPower(param);
                break;
            case "cn":
                info.setCn(param);
                break;
            case "mer":
                info.setMer(param);
                break;
            case "cber":
                info.setCber(param);
                break;
            case "preber":
                info.setPreber(param);
                break;
            case "postber":
                info.setPostber(param);
                break;
        }
    }
}
