/*
 * Holds the settings of one command read from an XML element and answers questions about them.
 * load must run first: it fills every field from the element's name, its attributes and its
 * character-data children. The getters, conditionsMet and getAuth only read what load stored.
 * conditionsMet tests the condition text against each Conditions constant for a Port. getAuth
 * turns the auth attribute into an HTTPCommandAuth, using properties looked up by lmType and port.
 */
package project.lmsettings;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.HTTPCommandAuth;
import project.configXml.OAuthCommandAuthImpl;
import project.configXml.Port;

public class CommandSettings {
    private COMMAND_KEY key;
    private COMMAND_EXECUTION_TYPE type;
    private String condition;
    private Integer timeInterval;
    private String commandTemplate;
    private boolean enabled = true;
    private boolean needPromptExec;
    private boolean suppressTimeoutErrorOutput;
    private boolean suppressExitCodeValidation;
    private boolean sequential;
    private boolean readFromStderr;
    private String successPattern;
    private String commandSeparator;
    private String outputDelimiter;
    private String filteringClass;
    private String resultTransformer;
    private String implementation;
    private String auth;
    private String syncPrompt;

    public void load( Element xml ) {
        String name = xml.getNodeName();
        // The element name must equal a COMMAND_KEY constant exactly; otherwise Enum.valueOf
        // throws IllegalArgumentException and loading stops.
        key = COMMAND_KEY.valueOf( name );
        // DOM getAttribute returns an empty string for a missing attribute, so string fields
        // become empty rather than null, and every flag parsed below defaults to false.
        condition = xml.getAttribute( "condition" );
        String timeIntervalAttr = xml.getAttribute( "time-interval" );
        // NumberUtils.createInteger decodes like Integer.decode: "60" gives 60, "0x3C" also gives
        // 60, and "010" gives 8. Non-numeric text throws NumberFormatException.
        timeInterval = StringUtils.isBlank( timeIntervalAttr ) ? null : NumberUtils.createInteger( timeIntervalAttr );
        String enabledAttr = xml.getAttribute( "enabled" );
        // A missing or blank enabled attribute keeps the command on. Any other value is on only if
        // it reads "true" ignoring case, so "yes" turns the command off.
        enabled = StringUtils.isBlank( enabledAttr ) || Boolean.parseBoolean( enabledAttr );
        needPromptExec = Boolean.parseBoolean( xml.getAttribute( "need-prompt-exec" ) );
        commandSeparator = xml.getAttribute( "command-separator" );
        outputDelimiter = xml.getAttribute( "output-delimiter" );
        syncPrompt = xml.getAttribute( "sync-prompt" );
        successPattern = xml.getAttribute( "success-pattern" );
        suppressTimeoutErrorOutput = Boolean.parseBoolean( xml.getAttribute( "suppress-timeout-error-output" ) );
        suppressExitCodeValidation = Boolean.parseBoolean( xml.getAttribute( "suppress-exit-code-validation" ) );
        sequential = Boolean.parseBoolean( xml.getAttribute( "sequential" ) );
        readFromStderr = Boolean.parseBoolean( xml.getAttribute( "read-from-stderr" ) );
        String outputFilter = xml.getAttribute( "output-filter" );
        // Only a non-blank filter is stored, so filteringClass stays null when the attribute is
        // absent, unlike the other string fields.
        if (StringUtils.isNoneBlank(outputFilter)) {
            this.filteringClass = outputFilter;
        }
        resultTransformer = xml.getAttribute( "result-transformer" );
        implementation = xml.getAttribute( "implementation" );
        auth = xml.getAttribute( "auth" );
        String type = xml.getAttribute( "type" );
        if ( type != null ) {
            // Matching ignores case. "periodic" selects PERIODIC, and anything else, including the
            // empty string from a missing attribute, falls to ON_DEMAND.
            switch ( type.toLowerCase() ) {
                case "periodic" :
                    this.type = COMMAND_EXECUTION_TYPE.PERIODIC;
                    break;
                case "on_demand" :
                default:
                    this.type = COMMAND_EXECUTION_TYPE.ON_DEMAND;
                    break;
            }
        } else {
            this.type = COMMAND_EXECUTION_TYPE.ON_DEMAND;
        }
        NodeList childNodes = xml.getChildNodes();
        // Text and CDATA children are joined and the whole is trimmed; comments are left out.
        StringBuilder template = new StringBuilder();
        for ( int index = 0; index < childNodes.getLength(); index ++ ) {
            Node node = childNodes.item( index );
            if ( node instanceof  CharacterData && !( node instanceof Comment ) ) {
                CharacterData cdata = (CharacterData) node;
                template.append( cdata.getData() );
            }
        }
        commandTemplate = template.toString().trim();
    }

    /**
     * True when no condition is set. Otherwise it is true only if the condition text names some
     * Conditions constant in the state that constant is actually in; text naming no constant gives
     * false.
     */
    public boolean conditionsMet( Port port ) {
        if (StringUtils.isBlank(condition)) return true;
        for (Conditions condition : Conditions.values()) {
            if (isMet(this.condition, condition, port)) return true;
        }
        return false;
    }

    /**
     * For a constant X, the text "X" matches when X holds for the port, and "not X" matches when
     * it does not; both are compared trimmed and ignoring case. For example, "NOT X" on a port
     * where X fails is met.
     */
    private boolean isMet(String conditionText, Conditions condition, Port  port) {
        boolean isMet = condition.isMet(port);
        return (isMet && conditionText.trim().equalsIgnoreCase(condition.toString()))
                || (!isMet && conditionText.trim().equalsIgnoreCase("not " + condition.toString()));

    }

    public COMMAND_KEY getKey() {
        return key;
    }

    public COMMAND_EXECUTION_TYPE getType() {
        return type;
    }

    public boolean isNeedPromptExec() {
        return needPromptExec;
    }

    public boolean isSuppressTimeoutErrorOutput() {
        return suppressTimeoutErrorOutput;
    }

    public boolean isSuppressExitCodeValidation() {
        return suppressExitCodeValidation;
    }

    public boolean isReadFromStderr() {
        return readFromStderr;
    }

    public String getCommandTemplate() {
        return commandTemplate;
    }

    public Integer getTimeInterval() {
        return timeInterval;
    }

    public boolean hasTimeInterval() {
        return timeInterval != null;
    }

    public String getSuccessPattern() {
        return successPattern;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSequential() {
        return sequential;
    }

    /**
     * The has checks treat a whitespace-only attribute the same as a missing one.
     */
    public boolean hasCommandSeparator() {
        return StringUtils.isNotBlank( commandSeparator );
    }

    public String getCommandSeparator() {
        return commandSeparator;
    }

    public boolean hasOutputDelimiter() {
        return StringUtils.isNotBlank( outputDelimiter );
    }

    public String getOutputDelimiter() {
        return outputDelimiter;
    }

    public boolean hasSyncPrompt() {
        return StringUtils.isNotBlank( syncPrompt );
    }

    public String getSyncPrompt() {
        return syncPrompt;
    }

    public boolean hasFilteringClass() {
        return StringUtils.isNotBlank( filteringClass );
    }

    public String getFilteringClass() {
        return filteringClass;
    }

    public String getResultTransformerClass() {
        return resultTransformer;
    }

    public String getImplementationClass() {
        return implementation;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder( "CommandSettings{" );
        sb.append( "key=" ).append( key );
        sb.append( ", type=" ).append( type );
        sb.append( ", condition='" ).append( condition ).append( '\'' );
        sb.append( ", commandTemplate='" ).append( commandTemplate ).append( '\'' );
        sb.append( '}' );
        return sb.toString();
    }

    /**
     * Compares each given key with the loaded key using equals; passing no keys gives false.
     */
    public boolean anyOf( COMMAND_KEY... keys ) {
        for ( COMMAND_KEY commandKey : keys ) {
            if ( commandKey.equals( key ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no auth is configured. "OAuth", matched with exact case, builds
     * OAuthCommandAuthImpl. Any other value is passed as a name to ReflectionFactory.newInstance,
     * and the result is cast, so an object that is not an HTTPCommandAuth raises
     * ClassCastException.
     */
    public HTTPCommandAuth getAuth( String lmType, int port ) {
        if ( StringUtils.isNotBlank( auth ) ) {
            Properties settings = Registry.loadProperties( lmType, port );
            if ( "OAuth".equals( auth ) ) {
                return new OAuthCommandAuthImpl( settings );
            }
            return ReflectionFactory.newInstance( auth , settings );
        }
        return null;
    }
}
