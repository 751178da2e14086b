/*
 * Holds the short string codes that stand for each entity type in PFX requests, under readable
 * Java names. Callers pass these strings wherever a type code is expected. CalculatedFieldSetApi,
 * for example, hands TypeCode.CALCULATEDFIELDSET to GeneralApi.fetch and fetchOne, and builds its
 * "update/" and "delete/" paths from it. The class has only public static final String constants,
 * with no methods or state, so nothing needs creating or calling in any order. Being compile-time
 * constants, the values are inlined into the classes that use them, so a changed code reaches
 * callers only once they are recompiled.
 */
package net.galsazo.restapiclient;

/**
 * This class contains codes for every Entity present in the repository. The codes represent an object
 * that you can ask PFX for via the repository to search in it.
 * For example the repository code "P" represents the content of the Products table in the partition's database.
 */
public class TypeCode {

    /**
     * The string value, not the constant name, is what ends up in a request. For example,
     * CALCULATEDFIELDSET yields "CFS", so CalculatedFieldSetApi's update call posts to
     * "update/CFS".
     */
    public static final String APPLICATIONPROPERTIES = "AP";
    public static final String APIKEY = "APIK";
    public static final String BINARYDATA = "BD";
    public static final String BUSINESSROLE = "BR";
    public static final String BOUNDPARTITION = "BPT";
    public static final String CUSTOMER = "C";
    public static final String CUSTOMERASSIGNMENT = "CA";
    /**
     * Attribute-meta codes usually append AM to the entity's code, as "C" becomes "CAM" here, but
     * not always. Check the actual value before deriving one.
     */
    public static final String CUSTOMERATTRIBUTEMETA = "CAM";
    public static final String CUSTOMERDESCRIPTION = "CDESC";
    public static final String CALCULATIONFLOW = "CF";
    public static final String CALCULATEDFIELDSET = "CFS";
    public static final String CALCULATIONFLOWTRAIT = "CFT";
    public static final String COMMENTHISTORY = "CH";
    public static final String CLUSTERNODE = "CN";
    public static final String CALCULATIONSCHEDULE = "CS";
    public static final String CLAIM = "CL";
    public static final String CONTRACT = "CT";
    public static final String CONTRACTATTRIBUTEMETA = "CTAM";
    public static final String CONTRACTLINEITEM = "CTLI";
    public static final String CONTRACTTERMTYPE = "CTT";
    public static final String CONTRACTTERMTYPEATTRIBUTEMETA = "CTTAM";
    public static final String CONTRACTTREE = "CTTREE";
    public static final String CUSTOMEREXTENSION = "CX";
    /**
     * Seven numbered variants follow the base "CX" code: 3, 6, 8, 10, 20, 30 and 50. "CX" + 3
     * gives the same string as CX3, but only these seven numbers have constants.
     */
    public static final String CX3 = "CX3";
    public static final String CX6 = "CX6";
    public static final String CX8 = "CX8";
    public static final String CX10 = "CX10";
    public static final String CX20 = "CX20";
    public static final String CX30 = "CX30";
    public static final String CX50 = "CX50";
    public static final String CUSTOMEREXTENSIONATTRIBUTEMETA = "CXAM";
    public static final String DATAARCHIVE = "DA";
    public static final String DASHBOARD = "DB";
    public static final String DATACHANGEREQUEST = "DCR";
    /**
     * The name says ITEM while the code does not: DATACHANGEREQUESTITEMAM is "DCRAM", whereas
     * DATACHANGEREQUESTITEM is "DCRI".
     */
    public static final String DATACHANGEREQUESTITEMAM = "DCRAM";
    public static final String DATACHANGEREQUESTITEM = "DCRI";
    public static final String DATACHANGEREQUESTLOG = "DCRL";
    public static final String DATACHANGEREQUESTMASSCHANGE = "DCRMC";
    public static final String DATACHANGEREQUESTTYPE = "DCRT";
    public static final String DATAEXPORT = "DE";
    public static final String DATAIMPORT = "DI";
    public static final String DMDATAMART = "DM";
    public static final String DMDATACHUNK = "DMDC";
    public static final String DMDATALOAD = "DMDL";
    public static final String DMDATASOURCE = "DMDS";
    public static final String DMDATAFEED = "DMF";
    public static final String DMMODEL = "DMM";
    public static final String DMQUERYCACHE = "DMQC";
    /**
     * The two simulation codes differ only in letter order: DMSIMDATAMART is "DMSIM" while
     * DMSIMSCHEMA is "DMSSIM", so they are easy to swap by mistake.
     */
    public static final String DMSIMDATAMART = "DMSIM";
    public static final String DMSIMSCHEMA = "DMSSIM";
    public static final String DMSALESSIMDATAMARTCALCULATION = "DMSSCALC";
    public static final String DMVIEW = "DMV";
    public static final String DEVICEREGISTRATION = "DREG";
    public static final String DWTABLE = "DWT";
    public static final String EMAILTASK = "ET";
    public static final String EVENTTASK = "EVT";
    /**
     * A code need not start with the first letter of its constant's name: PRICINGFORMULA is "F"
     * and its element is "FE".
     */
    public static final String PRICINGFORMULA = "F";
    public static final String PRICINGFORMULAELEMENT = "FE";
    public static final String FORMULAINVARIANT = "FI";
    public static final String FORMULAINVARIANTELEMENT = "FIE";
    public static final String FORMULAINVARIANTENGINERUN = "FIER";
    public static final String FILTERNODE = "FN";
    public static final String INLINEDETAILSCONFIGURATION = "IDC";
    public static final String INTERNALEVENT = "IE";
    public static final String INFORMATIONFLOWPROCESSOR = "IFP";
    public static final String INTEGRATIONSTATUSHISTORY = "ISH";
    public static final String JOBSTATUSTRACKER = "JST";
    public static final String LOGINAUDITTRAIL = "LAT";
    /**
     * The trailing 2 belongs to the code string itself: JSONLOOKUPTABLEVALUE2 is "JLTV2", distinct
     * from "JLTV".
     */
    public static final String JSONLOOKUPTABLEVALUE = "JLTV";
    public static final String JSONLOOKUPTABLEVALUE2 = "JLTV2";
    public static final String LOOKUPTABLE = "LT";
    public static final String LOOKUPTABLETREE = "LTT";
    public static final String LOOKUPTABLEVALUE = "LTV";
    public static final String MATRIXLOOKUPTABLEVALUE = "MLTV";
    /**
     * These names carry a KEY suffix that the codes lack: MATRIXLOOKUPTABLEVALUE3KEY is just
     * "MLTV3", and the plain "MLTV" has no digit.
     */
    public static final String MATRIXLOOKUPTABLEVALUE2KEY = "MLTV2";
    public static final String MATRIXLOOKUPTABLEVALUE3KEY = "MLTV3";
    public static final String MATRIXLOOKUPTABLEVALUE4KEY = "MLTV4";
    public static final String MATRIXLOOKUPTABLEVALUE5KEY = "MLTV5";
    public static final String MATRIXLOOKUPTABLEVALUE6KEY = "MLTV6";
    public static final String MATRIXLOOKUPTABLEATTRIBUTEMETA = "MLTVM";
    public static final String MANUALPRICELIST = "MPL";
    public static final String MANUALPRICELISTITEMATTRIBUTEMETA = "MPLAM";
    public static final String MANUALPRICELISTITEM = "MPLI";
    public static final String MANUALPRICELISTINTEGRATIONTAG = "MPLIT";
    public static final String MANUALPRICELISTTREE = "MPLT";
    public static final String MODELRECORD = "MR";
    public static final String MODELRECORDATTRIBUTEMETA = "MRAM";
    public static final String PRODUCT = "P";
    public static final String PRODUCTATTRIBUTEMETA = "PAM";
    public static final String PRICEAPIJOB = "PAPIJ";
    public static final String PRODUCTBOMENTRY = "PBOME";
    public static final String PRODUCTCOMPETITION = "PCOMP";
    public static final String PRODUCTDESCRIPTION = "PDESC";
    public static final String PRICEGRID = "PG";
    public static final String PRICEGRIDITEM = "PGI";
    /**
     * This attribute-meta code drops the A: PRICEGRIDITEMATTRIBUTEMETA is "PGIM", and
     * PRICELISTITEMATTRIBUTEMETA is likewise "PLIM".
     */
    public static final String PRICEGRIDITEMATTRIBUTEMETA = "PGIM";
    public static final String PRICEGRIDTREE = "PGT";
    public static final String PARTITIONHELP = "PH";
    public static final String PRICELIST = "PL";
    public static final String PRICELISTITEM = "PLI";
    public static final String PRICELISTITEMATTRIBUTEMETA = "PLIM";
    public static final String PRICELISTPRICEGRIDTYPE = "PLPGTT";
    public static final String PRICELISTTREE = "PLT";
    public static final String PRICERECORD = "PR";
    public static final String PRICERECORDATTRIBUTEMETA = "PRAM";
    public static final String PREFERENCES = "PREF";
    public static final String PARTITION = "PT";
    public static final String PASSWORDHISTORY = "PWH";
    public static final String PRODUCTEXTENSION = "PX";
    /**
     * Same numbered pattern as the customer extension codes: seven variants after the base "PX",
     * using 3, 6, 8, 10, 20, 30 and 50.
     */
    public static final String PX3 = "PX3";
    public static final String PX6 = "PX6";
    public static final String PX8 = "PX8";
    public static final String PX10 = "PX10";
    public static final String PX20 = "PX20";
    public static final String PX30 = "PX30";
    public static final String PX50 = "PX50";
    public static final String PRODUCTEXTENSIONATTRIBUTEMETA = "PXAM";
    public static final String PRODUCTXREFERENCE = "PXREF";
    public static final String PAYOUTRECORD = "PYR";
    public static final String PAYOUTRECORDATTRIBUTEMETA = "PYRAM";
    public static final String QUOTE = "Q";
    public static final String QUOTEATTRIBUTEMETA = "QAM";
    public static final String QUOTELINEITEM = "QLI";
    public static final String QUOTETREE = "QT";
    public static final String QUOTETYPE = "QTT";
    public static final String QUOTETYPEATTRIBUTEMETA = "QTTAM";
    public static final String ROLE = "R";
    public static final String REBATEAGREEMENTTEMPLATE = "RAT";
    public static final String REBATEAGREEMENTTEMPLATEATTRIBUTEMETA = "RATM";
    public static final String REBATEAGREEMENT = "RBA";
    public static final String REBATEAGREEMENTATTRIBUTEMETA = "RBAAM";
    public static final String REBATEAGREEMENTLINEITEM = "RBALI";
    public static final String REBATEAGREEMENTTREE = "RBAT";
    public static final String REBATETYPE = "RBT";
    public static final String REBATETYPEATTRIBUTEMETA = "RBTAM";
    public static final String REBATERECORD = "RR";
    public static final String REBATERECORDATTRIBUTEMETA = "RRAM";
    public static final String REBATERECORDSET = "RRS";
    public static final String REBATERECORDSETCALCULATION = "RRSC";
    public static final String REFRESHTOKEN = "RT";
    public static final String SECURITYAUDITTRAIL = "SAT";
    public static final String SAVEDCHART = "SC";
    public static final String SAVEDCHARTTREE = "SCT";
    public static final String SIMULATION = "SIM";
    /**
     * The simulation-item meta code is "SIAM", not the "SIMI" code with AM appended, so it cannot
     * be built from SIMULATIONITEM.
     */
    public static final String SIMULATIONITEMATTRIBUTEMETA = "SIAM";
    public static final String SIMULATIONITEM = "SIMI";
    public static final String TFATOKEN = "TFA";
    public static final String TODOITEM = "TODO";
    public static final String USER = "U";
    public static final String USERGROUP = "UG";
    public static final String UPLOADSTATUS = "US";
    public static final String WORKFLOW = "W";
    public static final String WORKFLOWFORMULA = "WF";
    public static final String WORKFLOWFORMULAELEMENT = "WFE";
    /**
     * Matrix item codes put X in front of the base code: "PGI" becomes "XPGI", "PLI" becomes
     * "XPLI" and "SIMI" becomes "XSIMI".
     */
    public static final String MATRIXPRICEGRIDITEM = "XPGI";
    public static final String MATRIXPRICELISTITEM = "XPLI";
    public static final String MATRIXSIMULATIONITEM = "XSIMI";

}
