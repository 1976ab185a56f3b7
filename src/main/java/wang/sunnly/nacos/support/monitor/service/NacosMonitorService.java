/*
 * Callback contract for a service's instance change, given the event's instances, the name without
 * its group prefix and the online state.
 */
package wang.sunnly.nacos.support.monitor.service;

import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.List;

import wang.sunnly.nacos.support.monitor.constant.NacosOnlineConstant;

public interface NacosMonitorService {

    /**
     * 服务监控
     * @param instances
     * @param serviceOnline
     */
    void monitor(List<Instance> instances, String serviceName, NacosOnlineConstant serviceOnline);
}
