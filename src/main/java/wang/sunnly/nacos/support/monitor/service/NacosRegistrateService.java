/*
 * Contract for subscribing a shared listener to services by name, optional group and clusters, and
 * for removing it. It also filters names down to those with healthy instances and resolves a name
 * to a base address. In the implementation shown, false means a Nacos call threw.
 */
package wang.sunnly.nacos.support.monitor.service;

import java.util.List;

public interface NacosRegistrateService {

    /**
     * 单次注册服务（先取消已有监听再注册）
     * @param serviceName
     * @return
     */
    boolean registrateOnceService(String serviceName);
    boolean registrateOnceService(String serviceName, String group);

    boolean registrateService(String serviceName);

    boolean registrateService(String serviceName, String group);

    boolean registrateService(String serviceName, List<String> clusters);

    boolean registrateService(String serviceName, String group, List<String> clusters);

    boolean unRegistrateService(String serviceName);

    /**
     * Returns the names that currently have healthy instances, in their input order.
     */
    List<String> filterOnlineService(List<String> services);

    /**
     * 通过一个服务名返回服务名对应的服务地址
     * @param serviceName
     * @return
     */
    String getUri(String serviceName);
}
