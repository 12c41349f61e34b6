/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.vo;

import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed value objects of the platform's core entities: a proxy implementing the entity's VO
 * interface (getters and setters of camelCase properties) and DynamicVO, over a DynamicVO.
 */
public class ValueObjectManager {
    private static final ValueObjectManager SINGLETON = new ValueObjectManager();
    private static final Map<String, Class<?>> INTERFACES = new LinkedHashMap<>();

    static {
        INTERFACES.put("dd.Permissao", PermissaoVO.class);
        INTERFACES.put("dd.Instancia", InstanciaVO.class);
    }

    public static ValueObjectManager getSingleton() {
        return SINGLETON;
    }

    /** A new, empty VO of the core entity whose VO interface is given. */
    public Object getValueObjectProxy(Class<?> voInterface) {
        for (Map.Entry<String, Class<?>> e : INTERFACES.entrySet()) {
            if (e.getValue().equals(voInterface)) {
                return wrap(DataDictionaryUtils.getDao(e.getKey(), EntityFacadeFactory.getCoreFacade()).newVO());
            }
        }
        throw new IllegalArgumentException("Nenhuma entidade com o VO " + voInterface.getName());
    }

    /** The VO as the callers of its entity see it: the typed proxy for a core entity, else the VO itself. */
    public static EntityVO wrap(DynamicVOImpl vo) {
        Class<?> voInterface = INTERFACES.get(vo.getEntityName());
        if (voInterface == null) {
            return vo;
        }
        return (EntityVO) Proxy.newProxyInstance(ValueObjectManager.class.getClassLoader(), new Class<?>[] {voInterface, DynamicVO.class}, new Handler(vo));
    }

    /** The DynamicVO behind a VO (itself, or the one behind a typed proxy). */
    public static DynamicVO unwrap(Object vo) {
        if (vo != null && Proxy.isProxyClass(vo.getClass()) && Proxy.getInvocationHandler(vo) instanceof Handler) {
            return ((Handler) Proxy.getInvocationHandler(vo)).vo;
        }
        return (DynamicVO) vo;
    }

    private static class Handler implements InvocationHandler {
        private final DynamicVO vo;

        Handler(DynamicVO vo) {
            this.vo = vo;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            Class<?> owner = method.getDeclaringClass();
            if (owner == Object.class || owner == DynamicVO.class) {
                try {
                    return method.invoke(vo, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            if (name.startsWith("set") && args != null && args.length == 1) {
                vo.setProperty(property(name.substring(3)), args[0]);
                return null;
            }
            if (name.startsWith("get") && args == null) {
                return vo.getProperty(property(name.substring(3)));
            }
            if (name.startsWith("is") && args == null) {
                return vo.asBoolean(property(name.substring(2)));
            }
            throw new UnsupportedOperationException(name);
        }

        private static String property(String suffix) {
            return Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
        }
    }
}
