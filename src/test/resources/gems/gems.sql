-- GemsDailyReportJobTest: a subscription with four terminals (one already decommissioned), ids 4500-4599.
DELETE FROM custom_table_row WHERE table_code = 'GEMS_FILE';
DELETE FROM ing_terminal WHERE id BETWEEN 4500 AND 4599;
DELETE FROM billing_service_instance WHERE id BETWEEN 4500 AND 4599;
DELETE FROM billing_subscription WHERE id BETWEEN 4500 AND 4599;
DELETE FROM billing_user_account WHERE id BETWEEN 4500 AND 4599;
DELETE FROM billing_billing_account WHERE id BETWEEN 4500 AND 4599;
INSERT INTO billing_billing_account (id, code) VALUES (4501, 'GDRJ_BA');
INSERT INTO billing_user_account (id, code, billing_account_id) VALUES (4502, 'GDRJ_UA', 4501);
INSERT INTO billing_subscription (id, code, user_account_id, status) VALUES (4503, 'GDRJ_SUB', 4502, 'ACTIVE');
INSERT INTO billing_service_instance (id, code, subscription_id, quantity, status) VALUES (4504, 'PR_SLM_SERVER', 4503, 4, 'ACTIVE');
INSERT INTO ing_terminal (id, billing_account_id, subscription_id, serial_number1, serial_number2, decommissioning_date) VALUES
    (4510, 4501, 4503, 'GDRJ-DEC-1', 'GDRJ-DEC-2', NULL),
    (4511, 4501, 4503, 'GDRJ-LOST-1', 'GDRJ-LOST-2', NULL),
    (4512, 4501, 4503, 'GDRJ-SWAP-1', 'GDRJ-SWAP-2', NULL),
    (4513, 4501, 4503, 'GDRJ-OLD-1', 'GDRJ-OLD-2', DATE '2024-01-10');
