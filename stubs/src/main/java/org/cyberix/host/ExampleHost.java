package org.cyberix.host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.control.RequestContextController;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.persistence.Entity;
import javax.persistence.metamodel.EntityType;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLinesGroup;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.job.Job;
import org.cyberix.service.script.Script;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;
import org.jboss.weld.environment.se.WeldContainer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.ResolvableSerializer;

/**
 * Stands in for the platform: the example host. Runs one command in its own transaction:
 * {@code sql FILE}, {@code job NAME [code=value ..]}, {@code call BEAN METHOD [ARG ..]},
 * {@code script NAME [key=value ..]}, and prints what the project's code returned.
 */
public final class ExampleHost {

    static {
        System.setProperty("org.jboss.logging.provider", System.getProperty("org.jboss.logging.provider", "slf4j"));
    }

    private static final Pattern ENTITY_REF = Pattern.compile("(\\w+):(\\d+)");
    private static final ThreadLocal<Integer> ENTITY_DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final ObjectMapper READER = new ObjectMapper().setTimeZone(TimeZone.getDefault())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private static final ObjectMapper WRITER = new ObjectMapper().setTimeZone(TimeZone.getDefault())
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd")).disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).registerModule(new SimpleModule().setSerializerModifier(
                    new BeanSerializerModifier() {
                        @Override
                        public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription desc,
                                JsonSerializer<?> serializer) {
                            return isEntity(desc.getBeanClass()) ? new EntitySerializer(serializer) : serializer;
                        }
                    }));
    private static boolean containerStarted;

    private ExampleHost() {
    }

    public static void main(String[] args) {
        System.out.println(execute(args));
        if (containerStarted) {
            Platform.container().shutdown();
        }
        if (args.length >= 2) {
            Platform.entityManagerFactory().close();
        }
    }

    /** Runs one command in its own transaction and returns what it prints. */
    public static String execute(String... args) {
        if (args.length < 2) {
            return "usage: sql FILE | job NAME [code=value ..] | call BEAN METHOD [ARG ..] | script NAME [key=value ..]";
        }
        StringBuilder out = new StringBuilder();
        try {
            Platform.entityManager();
            String[] rest = Arrays.copyOfRange(args, 2, args.length);
            switch (args[0]) {
            case "sql": sql(args[1], out); break;
            case "job": job(args[1], rest, out); break;
            case "call": call(args[1], rest, out); break;
            case "script": script(args[1], rest, out); break;
            default: throw new IllegalArgumentException("Unknown command " + args[0]);
            }
            Platform.end(true);
        } catch (Throwable e) {
            Platform.end(false);
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            out.append("ERROR: ").append(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        }
        return out.toString().trim();
    }

    private static void sql(String file, StringBuilder out) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
        int[] count = { 0 };
        Platform.entityManager().unwrap(Session.class).doWork(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (String chunk : text.split(";[ \\t]*(\\r?\\n|$)")) {
                    String sql = chunk.replaceAll("(?m)^\\s*--.*$", "").trim();
                    if (!sql.isEmpty()) {
                        statement.execute(sql);
                        count[0]++;
                    }
                }
            }
        });
        out.append(count[0]).append(" statements executed");
    }

    private static void job(String name, String[] args, StringBuilder out) throws Exception {
        Object bean = bean(name);
        if (!(bean instanceof Job)) {
            throw new IllegalArgumentException(name + " is not a job");
        }
        Job job = (Job) bean;
        Map<String, CustomFieldTemplate> templates = job.getCustomFields();
        JobInstance jobInstance = new JobInstance();
        for (CustomFieldTemplate template : templates.values()) {
            if (template.getDefaultValue() != null) {
                jobInstance.setCfValue(template.getCode(), cfValue(template, template.getDefaultValue()));
            }
        }
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            jobInstance.setCfValue(kv[0], cfValue(templates.get(kv[0]), kv[1]));
        }
        JobExecutionResultImpl result = new JobExecutionResultImpl();
        result.setJobInstance(jobInstance);
        Method execute = Job.class.getDeclaredMethod("execute", JobExecutionResultImpl.class, JobInstance.class);
        execute.setAccessible(true);
        try {
            execute.invoke(job, result, jobInstance);
        } finally {
            out.append("nbItemsToProcess=").append(result.getNbItemsToProcess())
                    .append("\nnbItemsCorrectlyProcessed=").append(result.getNbItemsCorrectlyProcessed())
                    .append("\nnbItemsProcessedWithError=").append(result.getNbItemsProcessedWithError())
                    .append("\nnbItemsProcessedWithWarning=").append(result.getNbItemsProcessedWithWarning()).append('\n');
            result.getReports().forEach(report -> out.append("report: ").append(report).append('\n'));
        }
    }

    private static Object cfValue(CustomFieldTemplate template, String text) throws ParseException {
        switch (template == null || template.getFieldType() == null ? "" : template.getFieldType().name()) {
        case "LONG": return Long.valueOf(text);
        case "DATE": return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        case "BOOLEAN": return Boolean.valueOf(text);
        default: return text;
        }
    }

    private static void call(String beanName, String[] args, StringBuilder out) throws Exception {
        RequestContextController requestContext = container().select(RequestContextController.class).get();
        requestContext.activate();
        try {
            Bean<?> bean = findBean(beanName);
            Method method = Arrays.stream(bean.getBeanClass().getMethods())
                    .filter(m -> m.getName().equals(args.length > 0 ? args[0] : "") && m.getParameterCount() == args.length - 1 && !m.isBridge())
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("No method " + (args.length > 0 ? args[0] : "")
                            + " with " + Math.max(0, args.length - 1) + " arguments on " + beanName));
            Object[] params = new Object[method.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                String arg = args[i + 1];
                JavaType type = READER.constructType(method.getGenericParameterTypes()[i]);
                params[i] = ENTITY_REF.matcher(arg).matches() && !type.hasRawClass(String.class) ? contextValue(arg)
                        : arg.endsWith(".json") && !type.hasRawClass(String.class)
                        ? READER.readValue(new File(arg), type) : READER.convertValue(arg, type);
            }
            out.append(WRITER.writeValueAsString(method.invoke(reference(bean), params)));
        } finally {
            requestContext.deactivate();
        }
    }

    private static void script(String name, String[] args, StringBuilder out) throws Exception {
        Script script = (Script) Class.forName(name.contains(".") ? name : "org.cyberix.service.script." + name)
                .getDeclaredConstructor().newInstance();
        Map<String, Object> context = new HashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            Object value = contextValue(kv[1]);
            if ("invoiceLinesGroup".equals(kv[0]) && value instanceof BillingAccount) {
                value = invoiceLinesGroup((BillingAccount) value);
            }
            context.put(kv[0], value);
        }
        script.init(context);
        script.execute(context);
        Object result = context.get(Script.RESULT_VALUE);
        out.append(result == null || result instanceof CharSequence || result instanceof Number || result instanceof Boolean
                ? String.valueOf(result) : WRITER.writeValueAsString(result));
    }

    /** An {@code Entity:id} value loads that entity; a .json file is read as a map; else the text. */
    private static Object contextValue(String text) throws IOException {
        Matcher m = ENTITY_REF.matcher(text);
        if (m.matches()) {
            for (EntityType<?> type : Platform.entityManagerFactory().getMetamodel().getEntities()) {
                if (type.getJavaType().getSimpleName().equals(m.group(1))) {
                    Object entity = Platform.entityManager().find(type.getJavaType(), Long.valueOf(m.group(2)));
                    if (entity == null) {
                        throw new IllegalArgumentException("No " + m.group(1) + " with id " + m.group(2));
                    }
                    return entity;
                }
            }
        }
        return text.endsWith(".json") ? READER.readValue(new File(text), Map.class) : text;
    }

    /** The billing run's part for InvoiceSplittingScript: the billing account's invoice lines in one group. */
    private static InvoiceLinesGroup invoiceLinesGroup(BillingAccount billingAccount) {
        List<InvoiceLine> lines = Platform.entityManager()
                .createQuery("select il from InvoiceLine il where il.billingAccount.id = :id order by il.id", InvoiceLine.class)
                .setParameter("id", billingAccount.getId()).getResultList();
        InvoiceLinesGroup group = new InvoiceLinesGroup();
        group.setBillingAccount(billingAccount);
        group.setInvoiceKey(billingAccount.getCode());
        group.getInvoiceLines().addAll(lines);
        return group;
    }

    /** The reference to the CDI bean whose class has this simple name. */
    public static Object bean(String simpleName) {
        return reference(findBean(simpleName));
    }

    private static Bean<?> findBean(String simpleName) {
        // A producer method's bean class is its declaring class, which its types do not hold.
        return container().getBeanManager().getBeans(Object.class, Any.Literal.INSTANCE).stream()
                .filter(b -> b.getBeanClass().getSimpleName().equals(simpleName) && b.getTypes().contains(b.getBeanClass()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No bean " + simpleName));
    }

    private static Object reference(Bean<?> bean) {
        BeanManager beanManager = container().getBeanManager();
        return beanManager.getReference(bean, bean.getBeanClass(), beanManager.createCreationalContext(bean));
    }

    private static synchronized WeldContainer container() {
        containerStarted = true;
        return Platform.container();
    }

    private static boolean isEntity(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Entity.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the outermost entity in full and the entities inside it as {id, code}, so lazy
     * relations and back references do not run the output round in circles.
     */
    private static final class EntitySerializer extends JsonSerializer<Object> implements ResolvableSerializer {
        private final JsonSerializer<Object> full;

        @SuppressWarnings("unchecked")
        EntitySerializer(JsonSerializer<?> full) {
            this.full = (JsonSerializer<Object>) full;
        }

        @Override
        public void resolve(SerializerProvider provider) throws JsonMappingException {
            if (full instanceof ResolvableSerializer) {
                ((ResolvableSerializer) full).resolve(provider);
            }
        }

        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if (ENTITY_DEPTH.get() > 0) {
                gen.writeStartObject();
                gen.writeObjectField("id", Platform.entityManagerFactory().getPersistenceUnitUtil().getIdentifier(value));
                if (value instanceof BaseEntity) {
                    gen.writeStringField("code", ((BaseEntity) value).getCode());
                }
                gen.writeEndObject();
            } else if (value instanceof HibernateProxy) {
                provider.defaultSerializeValue(Hibernate.unproxy(value), gen);
            } else {
                ENTITY_DEPTH.set(1);
                try {
                    full.serialize(value, gen, provider);
                } finally {
                    ENTITY_DEPTH.set(0);
                }
            }
        }
    }
}
