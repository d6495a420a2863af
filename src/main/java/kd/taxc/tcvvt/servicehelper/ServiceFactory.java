/*
 * Resolves service objects from a string key: a static map filled at class load links each key to
 * a fully qualified implementation class name, and each lookup hands that name to TypesContainer,
 * which returns a singleton instance for it, registering one first if needed. The Class overload
 * keys by simple name, and setServiceMap adds or replaces entries at runtime.
 */
package kd.taxc.tcvvt.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

	private static Map<String, String> serviceMap = new HashMap<String, String>();
	static {
		// 业务服务接口与实现之间映射关系的Map

		serviceMap.put("SubjectQueryService", "kd.taxc.tcvvt.business.impl.SubjectQueryServiceImpl");

		serviceMap.put("DeclareService", "kd.taxc.tcvvt.mservice.impl.TcvvtMainReportServiceImpl");

		serviceMap.put("DeclareMainUpgradeService", "kd.taxc.tcvvt.mservice.upgrade.DeclareMainUpgradeService");
		serviceMap.put("TrasAndQhjtFetchDetailUpgradeService", "kd.taxc.tcvvt.mservice.upgrade.TrasAndQhjtFetchDetailUpgradeService");

		serviceMap.put("TaxableListQueryService", "kd.taxc.tcvvt.mservice.declare.TaxableListQueryServiceImpl");

		serviceMap.put("TrasQuestinareTableNameService", "kd.taxc.tcvvt.business.tras.TrasQuestinareTableNameBusinessImpl");

		serviceMap.put("TcvvtDeclareDataMservice", "kd.taxc.tcvvt.mservice.declare.TcvvtDeclareDataServiceImpl");

		serviceMap.put("TrasAccessconfigUpgradeService", "kd.taxc.tcvvt.mservice.upgrade.TrasAccessconfigUpgradeService");
		
		serviceMap.put("DeclareBillnoUpgradeService", "kd.taxc.tcvvt.mservice.upgrade.DeclareBillnoUpgradeService");
	}

	public static <T> T getService(Class<T> c) {
		// Only the simple name is used, so a type named DeclareService resolves to the
		// TcvvtMainReportServiceImpl entry. The cast is unchecked, so a mismatched implementation
		// surfaces as ClassCastException at the caller.
		return (T) getService(c.getSimpleName());
	}

	public static Object getService(String interfaceName) {
		String implPath = serviceMap.get(interfaceName);
		// An unregistered key fails fast here rather than reaching TypesContainer with null.
		if (implPath == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "taxc-tcvvt-mservice", new Object[0]), interfaceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(implPath);
	}

	/**
	 *
	 * @param interfaceName 接口名为注册是的key
	 * @param implPath      全路径名
	 */
	public static void setServiceMap(String interfaceName, String implPath) {
		// Putting an existing key overwrites its mapping, so later lookups return the new
		// implementation's singleton.
		serviceMap.put(interfaceName, implPath);
	}
}
