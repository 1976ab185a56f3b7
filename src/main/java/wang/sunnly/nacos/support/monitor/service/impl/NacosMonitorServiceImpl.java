/*
 * Monitor that ignores the event's own instance list and queries the naming service again for the
 * service's healthy instances. It logs either that none are alive or how many are. The online or
 * offline flag is also unused, and a failed query is printed and swallowed.
 */
package wang.sunnly.nacos.support.monitor.service.impl;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import wang.sunnly.nacos.support.monitor.constant.NacosOnlineConstant;
import wang.sunnly.nacos.support.monitor.service.NacosMonitorService;

public class NacosMonitorServiceImpl implements NacosMonitorService {

    private static final Logger log = LoggerFactory.getLogger(NacosMonitorServiceImpl.class);

    @Autowired
    NamingService namingService;

    @Override
    public void monitor(List<Instance> instances, String serviceName, NacosOnlineConstant serviceOnline) {
        try {
            // Passing true asks only for healthy instances, so the logged count can differ from
            // the size of the event's list.
            List<Instance> instancesList = namingService.selectInstances(serviceName, true);
            if(instancesList.size()  == 0){
               log.info("服务【{}】目前未注册到配置中心或已掉线.........",serviceName);
            } else {
               log.info("服务【{}】发生变化，当前存活实例:{}个", serviceName, instancesList.size());
            }
        } catch (NacosException e) {
            e.printStackTrace();
        }
    }
}
