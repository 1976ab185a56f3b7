/*
 * Registration service that subscribes the single MacroNacosListener bean to services through the
 * shared NamingService. The group defaults to DEFAULT_GROUP when only a name is given. Every Nacos
 * call is wrapped so that a NacosException becomes a false or null result instead of propagating.
 * The once and cluster variants unsubscribe before subscribing. filterOnlineService and getUri
 * query healthy instances directly and never touch the listener.
 */
package wang.sunnly.nacos.support.monitor.service.impl;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import wang.sunnly.nacos.support.monitor.listener.MacroNacosListener;
import wang.sunnly.nacos.support.monitor.service.NacosMonitorService;
import wang.sunnly.nacos.support.monitor.service.NacosRegistrateService;

@Service
public class NacosRegistrateServiceImpl implements NacosRegistrateService {

    /**
     * Group used by every overload that takes no group argument.
     */
    private final String DEFAULT_GROUP = "DEFAULT_GROUP";

    @Resource
    private NacosMonitorService monitorService;

    @Resource
    private MacroNacosListener macroNacosListener;

    @Resource
    private NamingService namingService;

    @Override
    public boolean registrateOnceService(String serviceName) {
        return registrateOnceService(serviceName, DEFAULT_GROUP);
    }

    @Override
    public boolean registrateOnceService(String serviceName, String group) {
        // The removal passes no group and its result is ignored, so a failed removal still goes on
        // to subscribe.
        unRegistrateService(serviceName);
        return registrateService(serviceName, group);
    }

    @Override
    public boolean registrateService(String serviceName) {
        return registrateService(serviceName, DEFAULT_GROUP);
    }

    @Override
    public boolean registrateService(String serviceName, String group) {
        try {
            // Nothing is unsubscribed first here; callers wanting a single subscription use
            // registrateOnceService.
            namingService.subscribe(serviceName, group, macroNacosListener);
            return true;
        } catch (NacosException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean registrateService(String serviceName, List<String> clusters) {
        return registrateService(serviceName, DEFAULT_GROUP, clusters);
    }

    @Override
    public boolean registrateService(String serviceName, String group, List<String> clusters) {
        try {
            // The helper swallows its own exception and returns false, which is ignored here, so
            // the subscribe below runs even when the removal fails.
            unRegistrateService(serviceName, group, clusters);
            namingService.subscribe(serviceName, group, clusters, macroNacosListener);
            return true;
        } catch (NacosException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean unRegistrateService(String serviceName) {
        try {
            namingService.unsubscribe(serviceName, macroNacosListener);
            return true;
        } catch (NacosException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Not declared in the interface; unlike the other methods, it drops the exception without
     * printing it.
     */
    public boolean unRegistrateService(String serviceName, String group, List<String> clusters) {
        try {
            namingService.unsubscribe(serviceName, group, clusters, macroNacosListener);
            return true;
        } catch (NacosException e) {
            return false;
        }
    }

    @Override
    public List<String> filterOnlineService(List<String> services) {
        // Each name costs one query, and a name whose query throws counts as offline; for example,
        // [a, b] where only b has a healthy instance yields [b].
        return services.stream().filter(service -> {
            try {
                List<Instance> instances = namingService.selectInstances(service, true);
                return instances.size() > 0;
            } catch (NacosException e) {
                return false;
            }
        }).collect(Collectors.toList());
    }

    @Override
    public String getUri(String serviceName) {
        try {
            // A NacosException from this lookup makes the method return null, so callers must
            // check for it.
            Instance instance = namingService.selectOneHealthyInstance(serviceName);
            return "http://"
                    .concat(instance.getIp())
                    .concat(":")
                    .concat(instance.getPort()+"");
        } catch (NacosException e) {
            e.printStackTrace();
            return null;
        }
    }
}
