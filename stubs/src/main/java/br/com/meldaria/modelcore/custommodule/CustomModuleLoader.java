/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The platform's custom modules, table TSIMOD(CODMODULO, DESCRICAO, JAR, ARQUIVO): a module is a
 * jar, held in the JAR column or, when that is null, in the file named by ARQUIVO. Its classes are
 * loaded by a class loader of its own over the jar (parent: the platform's), kept until the jar
 * changes.
 */
public class CustomModuleLoader {
    private static final Map<BigDecimal, Module> MODULES = new HashMap<>();

    /** The concrete public classes of the module's jar that implement or extend the type. */
    public static Collection<Class<?>> getAllImplementorsForModule(EntityFacade facade, BigDecimal codModulo, Class<?> type) {
        Module module = load(facade, codModulo);
        Collection<Class<?>> found = new ArrayList<>();
        try (JarFile jar = new JarFile(module.jar)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement().getName();
                if (!entry.endsWith(".class") || entry.endsWith("module-info.class") || entry.startsWith("META-INF/")) {
                    continue;
                }
                String className = entry.substring(0, entry.length() - 6).replace('/', '.');
                Class<?> c;
                try {
                    c = Class.forName(className, false, module.loader);
                } catch (ClassNotFoundException | LinkageError e) {
                    continue;
                }
                int mod = c.getModifiers();
                if (c != type && type.isAssignableFrom(c) && Modifier.isPublic(mod) && !Modifier.isAbstract(mod) && !c.isInterface()) {
                    found.add(c);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return found;
    }

    /** The class of that name from the module's jar. */
    public static Class<?> getClass(EntityFacade facade, BigDecimal codModulo, String className) {
        Module module = load(facade, codModulo);
        try {
            return Class.forName(className, true, module.loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Classe " + className + " não encontrada no módulo " + codModulo + ".", e);
        }
    }

    /** The module as registered now, its class loader reused while its jar is the same. */
    private static synchronized Module load(EntityFacade facade, BigDecimal codModulo) {
        byte[] content;
        String path;
        JdbcWrapper jdbc = facade.getJdbcWrapper();
        NativeSql query = new NativeSql(jdbc);
        try {
            query.appendSql("SELECT JAR, ARQUIVO FROM TSIMOD WHERE CODMODULO = :CODMODULO");
            query.setNamedParameter("CODMODULO", codModulo);
            ResultSet rs = query.executeQuery();
            if (!rs.next()) {
                throw new IllegalStateException("Módulo " + codModulo + " não cadastrado.");
            }
            content = rs.getBytes("JAR");
            path = rs.getString("ARQUIVO");
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }
        try {
            if (content == null) {
                if (path == null || path.isBlank()) {
                    throw new IllegalStateException("Módulo " + codModulo + " sem jar.");
                }
                File source = new File(path.trim());
                if (!source.isFile()) {
                    throw new IllegalStateException("Jar do módulo " + codModulo + " não encontrado: " + source + ".");
                }
                content = Files.readAllBytes(source.toPath());
            }
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
            BigDecimal key = codModulo.stripTrailingZeros();
            Module module = MODULES.get(key);
            if (module == null || !module.digest.equals(digest)) {
                // A copy of the jar, so that the classes keep loading if the original changes.
                File file = File.createTempFile("module-" + codModulo + "-", ".jar");
                file.deleteOnExit();
                Files.write(file.toPath(), content);
                URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, CustomModuleLoader.class.getClassLoader());
                module = new Module(file, loader, digest);
                MODULES.put(key, module);
            }
            return module;
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static final class Module {
        final File jar;
        final URLClassLoader loader;
        final String digest;

        Module(File jar, URLClassLoader loader, String digest) {
            this.jar = jar;
            this.loader = loader;
            this.digest = digest;
        }
    }
}
