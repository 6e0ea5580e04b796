/*
 * Stand-in host: plays the part of the platform that loads a service (the platform is not part
 * of this project). It builds the service's configuration (SCO) with the saved property values
 * laid over it, creates the service and its DSL provider, then reads statements, one a line,
 * from the script file given as argument or from stdin and prints what comes back. See README.
 *
 *   <statement>                     runs it: text as is, a RowSet as a table, OK, or ERROR: ..
 *   <statement ending in ?>         prints the completions for the parameter expected there
 *   EVENT <request event> <payload> calls the SCO's handler for it and prints the response
 *
 * Settings (system property, else environment variable):
 *   service.class (SERVICE_CLASS)                 default com.alvitra.text.service.sttext.STText
 *   service.name (SERVICE_NAME)                   default sttext1
 *   sttext.sessionDataspace (STTEXT_SESSION_DATASPACE)  default tspace.transcripts; empty: unset
 */
package com.alvitra.sef.service;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.DirectServiceAccessor;
import com.alvitra.sef.dispatcher.ParentAccessorHolder;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.service.dsl.UserDefinedServiceDSLProvider;
import com.alvitra.sef.service.dsl.UserDefinedServiceDSLProviderAnnotation;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.lang.DSLTokens;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceHost
{
    public static final String SCO_FILE = "service-sco.json";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PrintStream out;
    private final AbstractService service;
    private final ServiceContext context;
    private final UserDefinedServiceDSLProvider provider;
    private final AbstractMFSession session;

    public ServiceHost(PrintStream out) throws Exception
    {
        this.out = out;
        Class<?> serviceClass = Class.forName(setting("service.class", "com.alvitra.text.service.sttext.STText"));
        ServiceConfigurationObject sco = (ServiceConfigurationObject) serviceClass.getMethod("generateSco").invoke(null);
        restoreProperties(sco);
        String dataspace = setting("sttext.sessionDataspace", "tspace.transcripts");
        if (!dataspace.isEmpty()) {
            sco.setAdvancedProperty("sessionDataspace", dataspace);
        }
        context = new ServiceContext("STText", setting("service.name", "sttext1"), sco);
        context.setScoSaver(ServiceHost::saveProperties);
        context.setEventSink(event -> {
            synchronized (out) {
                out.println(event);
                out.flush();
            }
        });
        service = (AbstractService) Class.forName(sco.getServiceClassName()).getConstructor().newInstance();
        service.init(context);
        Class<? extends UserDefinedServiceDSLProvider> providerClass = service.getClass().getAnnotation(UserDefinedServiceDSLProviderAnnotation.class).clazz();
        provider = providerClass.getConstructor(String.class, ServiceContext.class).newInstance("SL", context);
        session = new AbstractMFSession(System.getProperty("user.name"), "sttext-host", "session1", out);
    }

    public AbstractMFSession getSession()
    {
        return session;
    }

    public AbstractService getService()
    {
        return service;
    }

    static String setting(String property, String defaultValue)
    {
        String value = System.getProperty(property);
        if (value == null) {
            value = System.getenv(property.replaceAll("([a-z])([A-Z])", "$1_$2").replace('.', '_').toUpperCase());
        }
        return value != null ? value : defaultValue;
    }

    private static void restoreProperties(ServiceConfigurationObject sco) throws Exception
    {
        File file = new File(SCO_FILE);
        if (!file.exists()) {
            return;
        }
        Map<?, ?> values = MAPPER.readValue(file, Map.class);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String name = (String) entry.getKey();
            if (!sco.getPropertyNames().contains(name)) {
                sco.addProperty(sco.createProperty(name, ServicePropertyType.STRING, null));
            }
            sco.getProperty(name).setValue(entry.getValue());
        }
    }

    private static void saveProperties(ServiceConfigurationObject sco)
    {
        try {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String name : sco.getPropertyNames()) {
                values.put(name, sco.getProperty(name).getRawValue());
            }
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(new File(SCO_FILE), values);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot save " + SCO_FILE + ": " + e.getMessage(), e);
        }
    }

    /** Runs one input line and prints what comes back; errors print as ERROR: message. */
    public void runLine(String line)
    {
        String text = line.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        if (text.isEmpty() || text.startsWith("#") || text.startsWith("--")) {
            return;
        }
        try {
            if (text.endsWith("?")) {
                provider.complete(text.substring(0, text.length() - 1), session).forEach(out::println);
            } else if (text.regionMatches(true, 0, "EVENT ", 0, 6)) {
                out.println(deliverEvent(text.substring(6).trim()));
            } else {
                print(provider.execute(text, session));
                session.setInterruptListener(null);
            }
        } catch (Throwable e) {
            while (e instanceof InvocationTargetException && e.getCause() != null) {
                e = e.getCause();
            }
            out.println("ERROR: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        out.flush();
    }

    private String deliverEvent(String text) throws Exception
    {
        int space = text.indexOf(' ');
        String eventName = space < 0 ? text : text.substring(0, space);
        String payload = space < 0 ? "" : text.substring(space + 1).trim();
        EventHandler handler = context.getServiceConfiguration().getEventHandlers().stream()
                .filter(h -> eventName.equals(h.getRequestEvent())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No event handler is bound to " + eventName + "."));
        Object request;
        Class<?> requestClass;
        if ("string".equals(handler.getRequestType())) {
            DSLTokens tokens = new DSLTokens(payload);
            request = tokens.atEnd() ? null : tokens.next().text();
            requestClass = String.class;
        } else {
            SemanticType type = RuntimeContext.getInstance().getSemanticTypeFactory().getSemanticType(handler.getRequestType());
            requestClass = type.getSemanticClass();
            request = HTTPUtils.getJsonSerializerForJaxrx().deserialize(requestClass, payload);
        }
        Method method = service.getClass().getMethod(handler.getMethod(), requestClass);
        ParentAccessorHolder.getServiceAccessor().set(new DirectServiceAccessor(session));
        try {
            return HTTPUtils.getJsonSerializerForJaxrx().withPrettyPrint(true).serialize(method.invoke(service, request));
        } finally {
            ParentAccessorHolder.getServiceAccessor().remove();
        }
    }

    private void print(SLResponse response)
    {
        if (response.getRowSet() != null) {
            out.print(formatTable(response.getRowSet()));
        } else if (response.getText() != null) {
            out.println(response.getText());
        } else {
            out.println("OK");
        }
    }

    static String formatTable(RowSet rowSet)
    {
        int columns = rowSet.getMetaData().getColumnCount();
        int[] widths = new int[columns];
        for (int c = 0; c < columns; c++) {
            widths[c] = rowSet.getMetaData().getColumnName(c).length();
            for (Object[] row : rowSet.getRows()) {
                widths[c] = Math.max(widths[c], String.valueOf(row[c]).length());
            }
        }
        StringBuilder table = new StringBuilder();
        StringBuilder rule = new StringBuilder();
        for (int c = 0; c < columns; c++) {
            table.append(String.format("%-" + widths[c] + "s", rowSet.getMetaData().getColumnName(c))).append(c < columns - 1 ? " | " : "\n");
            rule.append("-".repeat(widths[c])).append(c < columns - 1 ? "-+-" : "\n");
        }
        table.append(rule);
        for (Object[] row : rowSet.getRows()) {
            for (int c = 0; c < columns; c++) {
                table.append(String.format("%-" + widths[c] + "s", row[c])).append(c < columns - 1 ? " | " : "\n");
            }
        }
        return table.append(rowSet.getRows().size()).append(" row(s)\n").toString();
    }

    /** Runs every line of the reader, then destroys the service. */
    public void run(Reader input) throws Exception
    {
        BufferedReader reader = new BufferedReader(input);
        String line;
        while ((line = reader.readLine()) != null) {
            runLine(line);
        }
        service.destroy();
    }

    public static void main(String[] args) throws Exception
    {
        ServiceHost host = new ServiceHost(System.out);
        sun.misc.Signal.handle(new sun.misc.Signal("INT"), signal -> {
            if (!host.getSession().interrupt()) {
                System.exit(130);
            }
        });
        host.run(args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in));
        System.exit(0);
    }
}
