INSERT INTO crm_seller (id, code, description) VALUES (6150, 'RRT_S', 'RevenueRulesTest seller');
