/*
 * Collects per-channel peak ground motion values into an in-memory station list and writes it as
 * XML, alongside a separate event XML file. The constructor starts the stationlist root and loads
 * the shared GMSiteMgr list if it is still empty. Each update finds or creates the station element
 * for the channel's net.sta code, drops any earlier comp element of the same name and appends a
 * new one. export then writes the event file followed by the station file; updates must come
 * before the export that should include them.
 */
package cn.org.ralrivel.rts.gm;

import cn.org.ralrivel.util.PropsUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 *用于输出 xml 文件：db_dat.xml（台站列表）及 event.xml（事件信息）
 */
public class GMXmlUtil {
	static Logger logger = Logger.getLogger(GMXmlUtil.class);
    /**
     * Divisor for pga and the spectral values but not pgv: the sample pga of 6.846210 in main is
     * written as about 0.6979.
     */
    private static final double G = 9.81;

    private String xmlFile = "db_dat.xml";
    /**
     * The constructor overwrites both path defaults, but this initializer still runs first and
     * calls PropsUtil.getPath.
     */
    private String siteFile = new File(PropsUtil.getPath("rts", "cfg"), "GMINFOHandler.par").getAbsolutePath();
    private Document document;
    private Element root;
    /**
     * Written verbatim into the event file's internal DOCTYPE by writeEvent; nothing in this class
     * validates the output against it.
     */
    private static final String EARTHQUAKE_DTD =
            "<!ELEMENT  earthquake EMPTY>\n"
                    + "<!ATTLIST earthquake\n"
                    + "  id            ID      #REQUIRED\n"
                    + "  lat           CDATA   #REQUIRED\n"
                    + "  lon           CDATA   #REQUIRED\n"
                    + "  mag           CDATA   #REQUIRED\n"
                    + "  year          CDATA   #REQUIRED\n"
                    + "  month         CDATA   #REQUIRED\n"
                    + "  day           CDATA   #REQUIRED\n"
                    + "  hour          CDATA   #REQUIRED\n"
                    + "  minute        CDATA   #REQUIRED\n"
                    + "  second        CDATA   #REQUIRED\n"
                    + "  timezone      CDATA   #REQUIRED\n"
                    + "  depth         CDATA   #REQUIRED\n"
                    + "  locstring     CDATA   #REQUIRED\n"
                    + "  pga           CDATA   #REQUIRED\n"
                    + "  pgv           CDATA   #REQUIRED\n"
                    + "  sp03          CDATA   #REQUIRED\n"
                    + "  sp10          CDATA   #REQUIRED\n"
                    + "  sp30          CDATA   #REQUIRED\n"
                    + "  created       CDATA   #REQUIRED\n"
                    + ">\n";

    /**
     * Written verbatim into the station file's internal DOCTYPE by export, likewise without
     * validation.
     */
    private static final String STALIST_DTD =
            "<!ELEMENT stationlist (station+)>\n"
                    + "<!ATTLIST stationlist\n"
                    + "  created CDATA #REQUIRED\n"
                    + ">\n"
                    + "\n"
                    + "<!ELEMENT station (comp+)>\n"
                    + "<!ATTLIST station\n"
                    + "  code          CDATA                   #REQUIRED\n"
                    + "  name          CDATA                   #REQUIRED\n"
                    + "  insttype      CDATA                   #REQUIRED\n"
                    + "  lat           CDATA                   #REQUIRED\n"
                    + "  lon           CDATA                   #REQUIRED\n"
                    + "  source        (SCSN|CDMG|NSMP)        'SCSN'\n"
                    + "  netid         CDATA                   #REQUIRED\n"
                    + "  commtype      (DIG|ANA)               'DIG'\n"
                    + "  dist          CDATA                   '10.0'\n"
                    + "  loc           CDATA                   ''\n"
                    + ">\n"
                    + "\n"
                    + "<!ELEMENT comp (acc,vel,psa*)>\n"
                    + "<!ATTLIST comp\n"
                    + "  name          CDATA  #REQUIRED\n"
                    + "  originalname  CDATA  #IMPLIED\n"
                    + ">\n"
                    + "\n"
                    + "<!ELEMENT acc EMPTY>\n"
                    + "<!ELEMENT vel EMPTY>\n"
                    + "<!ELEMENT psa03 EMPTY>\n"
                    + "<!ELEMENT psa10 EMPTY>\n"
                    + "<!ELEMENT psa30 EMPTY>\n"
                    + "<!ATTLIST acc\n"
                    + "  value  CDATA         #REQUIRED\n"
                    + "  flag   CDATA         ''\n"
                    + ">\n"
                    + "<!ATTLIST vel\n"
                    + "  value  CDATA         #REQUIRED\n"
                    + "  flag   CDATA         ''\n"
                    + ">\n"
                    + "<!ATTLIST psa03\n"
                    + "  value  CDATA         #REQUIRED\n"
                    + "  flag   CDATA         ''\n"
                    + ">\n"
                    + "<!ATTLIST psa10\n"
                    + "  value  CDATA         #REQUIRED\n"
                    + "  flag   CDATA         ''\n"
                    + ">\n"
                    + "<!ATTLIST psa30\n"
                    + "  value  CDATA         #REQUIRED\n"
                    + "  flag   CDATA         ''\n"
                    + ">\n";

    /**
     * @param xmlFile      输出的台站列表 xml 文件
     * @param siteFile     台站文件，台站尚未加载时读取
     */
    public GMXmlUtil( String xmlFile, String siteFile ) throws IOException {
        this.xmlFile = xmlFile;
        this.siteFile = siteFile;
        document = DocumentFactory.getInstance().createDocument();
        root = document.addElement( "stationlist" );
        // The created stamp is taken once, when this object is built, not when export runs.
        root.addAttribute( "created", new Date().toString() );

        root = document.getRootElement();
        // The site list is static and shared, so siteFile is read only by the first instance to
        // find the list empty; later instances use whatever was loaded, whichever file they were
        // given.
        if( GMSiteMgr.siteList.size() == 0 )
            GMSiteMgr.loadSites( new File(this.siteFile) );
    }

    /**
     * 添加某个台站的SM参数，（更新台站信息）
     */
    public void update( SM_INFO smInfo ) {
        // May add a new station element as a side effect; returns null when the exact channel is
        // not in the site list, whether or not its station element already exists.
        Element siteElement = findSiteElement( root, smInfo );
        if( siteElement == null ) {
            logger.warn( "Site:" + smInfo.sta + "." + smInfo.comp + "." + smInfo.net + "." + smInfo.loc + " not found." );
            return;
        }

        Element compElement = findCompElement( siteElement, smInfo.comp );
        if( compElement != null ) {
            // Removing the old comp first makes a repeated update for the same channel replace its
            // values instead of adding a second comp with that name.
            siteElement.remove( compElement );
        }

        addCompElement( siteElement, smInfo );
        logger.info( "finish adding " + smInfo.sta + "." + smInfo.comp + "." + smInfo.net + "." + smInfo.loc + " to xml...." );
    }

    /**
     * 输出 event.xml 及 db_dat.xml 文件
     */
    public void export( EVENT evt, String evtFile ) throws IOException {
        // 写入 event.xml 文件
        writeEvent( evt, evtFile );

        // The event file has already been written at this point, so if it failed the station file
        // is left untouched. The declaration and DOCTYPE are written by hand and XMLWriter is
        // given only the root element, so dom4j writes no declaration of its own and the inline
        // DTD sits before the root.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding( "US-ASCII" );
        FileWriter fw = new FileWriter( new File(xmlFile) );
        try {
            fw.write( "<?xml version=\"1.0\" encoding=\"US-ASCII\" standalone=\"yes\"?>\n" );
            fw.write( String.format( "<!DOCTYPE stationlist [\n%s]>\n", STALIST_DTD ) );

            XMLWriter output = new XMLWriter( fw, format );
            output.write( root );
            output.close();
        } finally {
            // Closing fw in finally releases the file even if writing fails; after a successful
            // write, XMLWriter.close has already closed it.
            fw.close();
        }
    }

    private void writeEvent( EVENT evt, String evtFile ) throws IOException {
        // origin_time is in epoch seconds and is scaled to milliseconds, dropping anything below a
        // millisecond; the calendar is set to UTC, so every date field below is UTC and is
        // labelled GMT in the output.
        GregorianCalendar gc = new GregorianCalendar( TimeZone.getTimeZone("UTC") );
        gc.setTimeInMillis((long) (evt.origin_time*1000));

        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding( "US-ASCII" );

        FileWriter fw = new FileWriter( new File(evtFile) );
        try {
            fw.write( "<?xml version=\"1.0\" encoding=\"US-ASCII\" standalone=\"yes\"?>\n" );
            fw.write( String.format( "<!DOCTYPE earthquake [\n%s]>\n", EARTHQUAKE_DTD ) );
            XMLWriter output = new XMLWriter( fw, format );

            Document evtDoc = DocumentFactory.getInstance().createDocument();
            Element evtRoot = evtDoc.addElement( "earthquake" );
            // Calendar.MONTH counts from zero, hence the +1: July is 6 internally and is written
            // as 7. Seconds are whole, so an origin at 04.9 s is written as 4.
            evtRoot.addAttribute( "id", evt.eventId )
                    .addAttribute( "lat", String.valueOf(evt.lat ))
                    .addAttribute( "lon", String.valueOf(evt.lon))
                    .addAttribute( "mag", String.valueOf(evt.mag))
                    .addAttribute( "year", String.valueOf(gc.get(Calendar.YEAR)))
                    .addAttribute( "month", String.valueOf(gc.get(Calendar.MONTH)+1))
                    .addAttribute( "day", String.valueOf(gc.get(Calendar.DAY_OF_MONTH)))
                    .addAttribute( "hour", String.valueOf(gc.get(Calendar.HOUR_OF_DAY)))
                    .addAttribute( "minute", String.valueOf(gc.get(Calendar.MINUTE)))
                    .addAttribute( "second", String.valueOf(gc.get(Calendar.SECOND)))
                    .addAttribute( "timezone", "GMT" )
                    .addAttribute( "depth", String.valueOf(evt.depth))
                    .addAttribute( "locstring", evt.location)
                    .addAttribute( "created", new Date().toString());

            output.write( evtRoot );
            output.close();
        } finally {
            fw.close();
        }
    }

    /**
     * Station elements are keyed by net.sta, so a channel with net SX and sta KEL matches the
     * element coded SX.KEL, and every component of that station shares it.
     */
    private Element findSiteElement( Element root, SM_INFO smInfo ) {
        String netsta = smInfo.net + "." + smInfo.sta;

        // Every child of root is a station element added by addSiteElement with a code attribute,
        // so attributeValue does not return null here.
        for( Iterator<?> i = root.elementIterator(); i.hasNext(); ) {
            Element ele = (Element) i.next();
            // A station element can exist while this particular channel is unknown to the site
            // list; that case yields null, so update skips it and leaves the element as it is.
            if( ele.attributeValue( "code" ).equals(netsta) )
                return GMSiteMgr.findSite( smInfo.sta, smInfo.comp, smInfo.net, smInfo.loc ) == null ? null : ele;//is in previous
        }
        //not contain
        return addSiteElement( root, smInfo );
    }

    private Element addSiteElement( Element root, SM_INFO smInfo ) {
        // The site entry supplies the coordinates and instrument type; a missing entry is logged
        // and no element is added.
        GMSiteMgr.Site site = GMSiteMgr.findSite( smInfo.sta, smInfo.comp, smInfo.net, smInfo.loc );
        if( site == null ) {
            logger.warn( String.format( "Could not found %s.%s.%s.%s",
                    smInfo.sta, smInfo.comp, smInfo.net, smInfo.loc ) );
            return null;
        }

        Element siteElement = root.addElement( "station" );
        // Only these attributes are written; name falls back to an empty string because loadSites
        // never fills Site.name.
        siteElement.addAttribute( "code", smInfo.net + "." + smInfo.sta )
                .addAttribute( "name", (site.name == null) ? "" : site.name )
                .addAttribute( "insttype", site.instType )
                .addAttribute( "lat", String.valueOf(site.lat) )
                .addAttribute( "lon", String.valueOf(site.lon) )
                .addAttribute( "source", "SCSN" )
                .addAttribute( "commtype", "DIG" );
        return siteElement;
    }

    private Element findCompElement( Element siteElement, String comp ) {
        for( Iterator<?> i = siteElement.elementIterator(); i.hasNext(); ) {
            Element compElement = (Element) i.next();
            // Station children are only comp elements made by addCompElement, each with a name,
            // and the first one with a matching name wins.
            if( compElement.attributeValue( "name" ).equals(comp) )
                return compElement;
        }
        return null;
    }

    private void addCompElement( Element siteElement, SM_INFO smInfo ) {
        // Children are appended in a fixed order: acc, then vel, then whichever spectral elements
        // nrsa allows.
        Element compElement = siteElement.addElement( "comp" );
        compElement.addAttribute( "name", smInfo.comp );

        Element accEle = compElement.addElement( "acc" );
        accEle.addAttribute( "value", String.valueOf(smInfo.pga / G) )
                .addAttribute( "flag", "0" );

        Element velEle = compElement.addElement( "vel" );
        velEle.addAttribute( "value", String.valueOf(smInfo.pgv) )
                .addAttribute( "flag", "0" );

        // cases fall through: every available spectral value is written
        switch( smInfo.nrsa ) {
            // With nrsa 3 the elements come out as psa30, psa10, psa03, taken from rsa[2], rsa[1],
            // rsa[0]. An nrsa of 0, a negative value or one above 3 matches no case and writes
            // none. rsa must hold at least nrsa values.
            case 3: {
                Element psa30Ele = compElement.addElement( "psa30" );
                psa30Ele.addAttribute( "value", String.valueOf(smInfo.rsa[2]/G) )
                        .addAttribute( "flag", "0" );
            }
            case 2: {
                Element psa10Ele = compElement.addElement( "psa10" );
                psa10Ele.addAttribute( "value", String.valueOf(smInfo.rsa[1]/G) )
                        .addAttribute( "flag", "0" );
            }
            case 1: {
                Element psa03Ele = compElement.addElement( "psa03" );
                psa03Ele.addAttribute( "value", String.valueOf(smInfo.rsa[0]/G) )
                        .addAttribute( "flag", "0" );
            }
            break;
        }
    }

    /**
     * Sample run: builds one event, feeds three component strings of the same station through
     * SM_INFO.parse and update, then exports both files under /tmp; the constructor loads sites
     * from the GMINFOHandler.par path under the rts cfg directory.
     */
    public static void main( String[] args ) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        // The time string is read in the JVM's default time zone while writeEvent renders UTC, so
        // the hour is written as 05 only when the default zone is UTC.
        Date otime = sdf.parse( "2010-07-09 05:28:04" );
        EVENT pEvt = new EVENT();
        pEvt.authorId = "bmkg";
        pEvt.eventId = "event";
        // Dividing by 1000.0 gives epoch seconds, the unit that writeEvent multiplies back to
        // milliseconds.
        pEvt.origin_time = otime.getTime()/1000.0;
        pEvt.lat = 21.74;
        pEvt.lon = 112.30;
        pEvt.depth = 7.8;

        String se = "SCNL: KEL.BHE.SX.00\n" +
                "TIME: 2001/02/25 02:37:00.000\n" +
                "ALT:  2001/02/25 02:40:40.000 CODE: 1\n" +
                "PGA: 6.846210 TPGA: 2001/02/25 02:37:00.000\n" +
                "PGV: 0.140000 TPGV: 2001/02/25 02:37:00.000\n" +
                "PGD: 0.000000 TPGD: 2001/02/25 02:37:00.000\n" +
                "RSA: 3/0.30 4.415404/1.00 0.995639/3.00\n" +
                "TRSA: 2001/02/25 02:37:00.000 2001/02/25 02:37:00.000 2001/02/25 02:37:00.000\n" +
                "QID: 41059467 014024003:UCB";
        String sn = "SCNL: KEL.BHN.SX.00\n" + "TIME: 2001/02/25 02:37:00.000\n" + "ALT:  2001/02/25 02:40:40.000 CODE: 1\n" + "PGA: 6.846210 TPGA: 2001/02/25 02:37:00.000\n" + "PGV: 0.140000 TPGV: 2001/02/25 02:37:00.000\n" + "PGD: 0.000000 TPGD: 2001/02/25 02:37:00.000\n" + "RSA: 3/0.30 4.415404/1.00 0.995639/3.00\n" + "TRSA: 2001/02/25 02:37:00.000 2001/02/25 02:37:00.000 2001/02/25 02:37:00.000\n" + "QID: 41059467 014024003:UCB";
        String sz = "SCNL: KEL.BHZ.SX.00\n" + "TIME: 2001/02/25 02:37:00.000\n" + "ALT:  2001/02/25 02:40:40.000 CODE: 1\n" + "PGA: 6.846210 TPGA: 2001/02/25 02:37:00.000\n" + "PGV: 0.140000 TPGV: 2001/02/25 02:37:00.000\n" + "PGD: 0.000000 TPGD: 2001/02/25 02:37:00.000\n" + "RSA: 3/0.30 4.415404/1.00 0.995639/3.00\n" + "TRSA: 2001/02/25 02:37:00.000 2001/02/25 02:37:00.000 2001/02/25 02:37:00.000\n" + "QID: 41059467 014024003:UCB";

        try {
            // The three strings share one station, so once the first update creates its element
            // the other two reuse it, provided their channels are in the site list.
            GMXmlUtil xmlUtil = new GMXmlUtil( "/tmp/db_dat.xml", new File(PropsUtil.getPath( "rts", "cfg" ), "GMINFOHandler.par").getAbsolutePath() );
            SM_INFO smi = SM_INFO.parse( sz );
            xmlUtil.update( smi );
            smi = SM_INFO.parse( sn );
            xmlUtil.update( smi );
            smi = SM_INFO.parse( se );
            xmlUtil.update( smi );

            xmlUtil.export( pEvt, "/tmp/event.xml" );
        }
        catch( IOException e ) {
            // Only IOException is caught; a ParseException from the date parse above arises before
            // this try and leaves through main's throws clause.
            e.printStackTrace();
        }
    }
}
